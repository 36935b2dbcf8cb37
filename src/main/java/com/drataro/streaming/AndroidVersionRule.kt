/*
 * Describes a serializable version rule whose mode string decides whether this build is blocked,
 * shown a notice, or left alone.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AndroidVersionRule(
    val mode: String,
    val message: String = "",
    val downloadUrl: String = DRATARO_DOWNLOAD_PAGE,
) {
    val isBlocked: Boolean
        get() = mode == "blocked"

    val isNotice: Boolean
        get() = mode == "notice"

    // A rule other than "off" must carry a non-blank message of at most 600 chars,
    // and the download link must point to the official page.
    fun validate(): AndroidVersionRule {
        require(mode in listOf("off", "notice", "blocked"))
        require(mode == "off" || (!message.isBlank() && message.length <= 600))
        // Exact string equality, so a trailing slash or any other URL variant fails validation.
        require(downloadUrl == DRATARO_DOWNLOAD_PAGE)
        return this
    }
}
