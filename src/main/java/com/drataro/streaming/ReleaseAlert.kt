/*
 * Serializable per-title alert settings whose two flags default to zero.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseAlert(
    val title_id: String,
    val in_app_enabled: Int = 0,
    val email_enabled: Int = 0
)
