/*
 * Serializable pair of ticket and code strings, both required when decoding.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationCode(
    val ticket: String,
    val code: String,
)
