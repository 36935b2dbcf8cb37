/*
 * Serializable record of a downloaded title's location, entry file, expiry, account email and
 * subtitle tracks.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class OfflinePlayback(
    val directory: String,
    val entry: String,
    val expiresAt: Long,
    val email: String,
    val subtitles: List<SubtitleTrack>,
    val hasBumper: Boolean = false,
)
