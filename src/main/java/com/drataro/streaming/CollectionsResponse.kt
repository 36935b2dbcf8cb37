/*
 * Serializable wrapper holding the collections list, empty when omitted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class CollectionsResponse(val collections: List<Collection> = emptyList())
