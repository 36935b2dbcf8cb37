/*
 * Serializable named group of avatar images; a missing images field decodes as empty.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AvatarCollection(
    val id: String,
    val name: String,
    val images: List<AvatarImage> = emptyList()
)
