/*
 * Serializable wrapper holding the manual notices as the server lists them, empty when omitted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ManualNotices(val notices: List<ManualNotice> = emptyList())
