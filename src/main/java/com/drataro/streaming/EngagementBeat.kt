/*
 * Serializable record of a token, a sequence number and a millisecond total.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementBeat(
    val token: String,
    val sequence: Int,
    val totalMs: Long
)
