/*
 * Serializable opening span of an episode, in seconds, and whether the skip-intro button shows at
 * a given position.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class IntroMarker(
    val startSeconds: Double = 0.0,
    val endSeconds: Double = 0.0,
) {
    /** True while [positionMs] lies inside the span, once the duration is known. */
    fun visible(positionMs: Long, durationMs: Long): Boolean {
        val start = (startSeconds * 1000).toLong()
        val end = minOf((endSeconds * 1000).toLong(), durationMs)
        return durationMs > 0 && positionMs >= start && positionMs < end
    }
}
