/*
 * Holds one serializable playable item built around a Video, and derives a provider:id key and
 * whether its progress is tracked.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackItem(
    val id: String,
    val titleSlug: String,
    val seriesTitle: String,
    val label: String,
    val season: Int = 0,
    val number: Int = 0,
    val video: Video,
    val episode: Boolean = false,
    val mediaType: String = "feature",
    val playerBumperUrl: String? = null,
) {
    /** Key made of the video's provider and video id. */
    fun videoKey(): String = "${video.provider}:${video.videoId}"

    /**
     * Only feature or episode media with a non-blank video id qualify; the episode flag is not
     * consulted.
     */
    fun tracksProgress(): Boolean = (mediaType == "feature" || mediaType == "episode") && !video.videoId.isNullOrBlank()
}
