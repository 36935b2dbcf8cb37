/*
 * Serializable playback extras; every field defaults to empty or null, so decoded input may omit
 * any of them.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackOptions(
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val intro: IntroMarker? = null,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
    val originalAudioName: String? = null
)
