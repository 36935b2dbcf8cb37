/*
 * Serializable episode of a season, with a default for every field: its number and texts, release
 * flags, the video to play and a thumbnail given as a media key or a legacy site path.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: String = "",
    val number: Int = 1,
    val title: String = "",
    val description: String = "",
    val isReleased: Boolean = false,
    val blockedBySeason: Boolean = false,
    val video: Video? = null,
    val thumbnail_key: String? = null,
    val thumbnail_legacy_path: String? = null,
)
