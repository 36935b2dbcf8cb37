/*
 * Serializable viewer profile; avatarId, primary and defaultAvatarUrl have defaults, so decoding
 * accepts input without them.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ViewerProfile(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val color: String,
    val avatarId: String? = null,
    val primary: Boolean = false,
    val defaultAvatarUrl: String? = null,
)
