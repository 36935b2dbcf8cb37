/*
 * Serializable container pairing a profile list with a limit defaulting to five.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ViewerProfiles(
    val profiles: List<ViewerProfile> = emptyList(),
    val limit: Int = 5
)
