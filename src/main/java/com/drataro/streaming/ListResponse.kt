/*
 * Serializable my-list body, sent and received: the slugs of the saved titles.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ListResponse(val titles: List<String> = emptyList())
