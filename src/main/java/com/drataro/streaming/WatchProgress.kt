/*
 * Serializable playback position for one video, with checks for resuming and for its save time.
 */
package com.drataro.streaming

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WatchProgress(
    val videoKey: String,
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val titleSlug: String = "",
    val savedAt: Long = 0,
    val updatedAt: String = "",
    val completed: Boolean = false
) {
    /**
     * Needs at least 8s watched and, when duration is known, more than 18s left: position 100 of
     * 120 qualifies, but 105 does not.
     */
    fun resumable(): Boolean =
        !completed && positionSeconds >= 8.0 && (durationSeconds <= 0 || positionSeconds < durationSeconds - 18.0)

    // Falls back to the parsed updatedAt timestamp when savedAt is unset
    fun time(): Long =
        savedAt.takeIf { it > 0 } ?: runCatching { Instant.parse(updatedAt).toEpochMilli() }.getOrDefault(0L)
}
