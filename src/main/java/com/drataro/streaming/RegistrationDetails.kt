/*
 * Serializable sign-up payload bundling account identity, credentials and whether the user
 * accepted the terms.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationDetails(
    val username: String,
    val name: String,
    val email: String,
    val password: String,
    val acceptTerms: Boolean,
)
