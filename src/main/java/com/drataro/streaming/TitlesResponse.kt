/*
 * Serializable wrapper holding the titles list, empty when omitted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TitlesResponse(val titles: List<Title> = emptyList())
