/*
 * Serializable audio track offered beside a video's own audio: its id, display name, language
 * code, stream URL and optional MIME type.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AudioTrack(
    val id: String = "",
    val name: String = "",
    val languageCode: String = "",
    val url: String = "",
    val mimeType: String? = null,
)
