/*
 * Serializable wrapper holding a list of avatar collections, empty when omitted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AvatarCollections (
    val collections: List<AvatarCollection> = emptyList()
)
