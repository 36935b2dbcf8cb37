/*
 * Serializable reply of the linked-device login. The session it opens is read afterwards from
 * auth/session, so none of its fields is kept.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
class LoginResponse
