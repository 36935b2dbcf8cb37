/*
 * Serializable video of a title, episode or extra: the provider and its key (for Mux, the playback
 * id), optional Mux tokens, an optional native media URL, the start offset and the audio offered
 * beside the stream. Every field has a default, so absent keys still decode.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Video(
    val video_provider: String = "youtube",
    val video_id: String? = null,
    val video_original_url: String? = null,
    val playbackToken: String? = null,
    val drmToken: String? = null,
    val drataroNativeUrl: String? = null,
    val startSeconds: Double = 0.0,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
    val originalAudioName: String? = null,
) {
    val provider: String get() = video_provider
    val videoId: String? get() = video_id

    /** The Mux playback id: the video id of a Mux video, else null. */
    fun playbackId(): String? = video_id?.takeIf { video_provider == "mux" && it.isNotBlank() }

    /** The native media URL made absolute, or null when there is none. */
    fun nativeMediaUrl(): String? = drataroNativeUrl?.takeIf { it.isNotBlank() }?.let(DrataroRepository::absolute)
}
