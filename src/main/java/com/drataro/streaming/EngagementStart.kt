/*
 * Serializable record that carries only a video key string.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementStart(val videoKey: String)
