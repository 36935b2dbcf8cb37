/*
 * Holds decoded release alerts and derives sets of title IDs from their positive channel flags.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AlertResponse(val alerts: List<ReleaseAlert>) {
    /** Title IDs with any channel enabled. */
    fun enabledTitleIds(): Set<String> =
        alerts.filter { it.in_app_enabled > 0 || it.email_enabled > 0 }.mapTo(LinkedHashSet()) { it.title_id }

    /** Title IDs with in-app notifications enabled. */
    fun deviceTitleIds(): Set<String> =
        alerts.filter { it.in_app_enabled > 0 }.mapTo(LinkedHashSet()) { it.title_id }
}
