/*
 * Serializable theme request whose key is "default" when omitted.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PremiumThemeRequest(val specialTheme: String = "default")
