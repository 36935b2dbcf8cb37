/*
 * Serializable WebVTT subtitle track: display name, language code, URL (a file name inside the
 * download directory when offline) and an optional id.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack(
    val name: String = "",
    val languageCode: String = "",
    val url: String = "",
    val id: String? = null,
)
