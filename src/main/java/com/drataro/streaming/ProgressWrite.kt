/*
 * Serializable playback-progress record for one video; slug and completion flag default to empty
 * and false.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ProgressWrite(
    val videoKey: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val titleSlug: String = "",
    val completed: Boolean = false,
)
