/*
 * Serializable sign-up reply in which either field may be absent and then defaults to null.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(
    val ticket: String? = null,
    val error: String? = null,
)
