/*
 * Deserializable error payload whose message defaults to empty when absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ProfileErrorMessage(val error: String = "")
