/*
 * Serializable request holding the items, an index defaulting to zero, and optional offline data.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackRequest(
    val items: List<PlaybackItem>,
    val index: Int = 0,
    val offline: OfflinePlayback? = null
)
