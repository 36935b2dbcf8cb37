/*
 * Serializable pairing of a title ID with an on/off flag for its alert.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class AlertWrite(val titleId: String, val enabled: Boolean)
