/*
 * Serializable avatar image record; id, name and url are all required when decoding.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AvatarImage(
    val id: String,
    val name: String,
    val url: String
)
