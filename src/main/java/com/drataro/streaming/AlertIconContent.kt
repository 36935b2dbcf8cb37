/*
 * Icon of the release-alert button: a ringing bell while alerts are on, an empty bell otherwise,
 * described by the given label.
 */
package com.drataro.streaming

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AlertIconContent(alerting: Boolean, label: String) {
    Icon(if (alerting) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone, contentDescription = label)
}
