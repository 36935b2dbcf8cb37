/*
 * Serializable single-field payload that holds one email address and nothing else.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryEmail(val email: String)
