/*
 * Serializable sign-in state from auth/session: whether the session is authenticated, its account
 * and its premium status. The defaults are the guest session.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val authenticated: Boolean = false,
    val account: Account? = null,
    val premium: Premium = Premium(),
)
