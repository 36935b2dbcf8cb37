/*
 * Serializable account record; every field has a default, so absent keys decode to empty strings
 * or false.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val username: String = "",
    val hasPassword: Boolean = false
)
