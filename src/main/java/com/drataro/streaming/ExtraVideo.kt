/*
 * Models an extra video entry that kotlinx.serialization can decode, with a default for every
 * field so that absent keys still decode. It resolves that entry into one playable Video. An
 * embedded Video is preferred, and otherwise one is built from the flat provider fields. The
 * native URL is filled in only when the chosen Video lacks one.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Auxiliary video entry.
 *
 * Carries id/title/description, a release flag, the provider triple,
 * external audio, and an optional pre-built [Video] blob.
 *
 * @property id unique identifier
 * @property title human-readable name
 * @property description long-form description
 * @property isReleased release flag
 * @property video_provider provider label
 * @property video_id provider key
 * @property video_original_url provider fallback URL
 * @property externalAudioTracks list of separate audio tracks
 * @property originalAudioName display label for the embedded audio
 * @property video optional pre-built [Video] blob; if null, [playable]
 *   synthesizes one from [video_provider] / [video_id] / [video_original_url].
 * @property drataroNativeUrl native playback URL, merged into the playable
 *   [Video] when that one doesn't already carry one.
 */
@Serializable
data class ExtraVideo(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val isReleased: Boolean = false,
    val video_provider: String = "youtube",
    val video_id: String? = null,
    val video_original_url: String? = null,
    val externalAudioTracks: List<AudioTrack> = emptyList(),
    val originalAudioName: String = "Original",
    val video: Video? = null,
    val drataroNativeUrl: String? = null,
) {
    /**
     * Returns the playable [Video] blob — either [video] as-is when provided,
     * or a synthesized one from the provider triple. In both cases a non-null
     * [drataroNativeUrl] is backfilled when the blob has none.
     */
    fun playable(): Video {
        // When video is present, the flat provider fields, audio tracks and audio label are all
        // ignored, even if they differ from the embedded values.
        val base = video ?: Video(
            video_provider = video_provider,
            video_id = video_id,
            video_original_url = video_original_url,
            externalAudioTracks = externalAudioTracks,
            originalAudioName = originalAudioName,
        )
        // The chosen Video's own native URL takes precedence, and a null here never clears one.
        return if (base.drataroNativeUrl == null && drataroNativeUrl != null) {
            // Because copy returns a new Video, the embedded video property keeps its original
            // value.
            base.copy(drataroNativeUrl = drataroNativeUrl)
        } else {
            // Reached when both URLs are null or base already has one.
            base
        }
    }
}
