/*
 * Serializable payload carrying a profile's new name and a nullable avatar id.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ViewerProfileEdit(
    val name: String,
    val avatarId: String?,
)
