/*
 * Serializable holder for one token, which defaults to empty when the field is absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class EngagementSession(val token: String = "")
