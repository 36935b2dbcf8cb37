package com.drataro.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

object DrataroRepository {
    private val api = BuildEnv.apiBaseUrl()
    val site = BuildEnv.siteBaseUrl()
    private val session = MutableStateFlow(Session())
    private var cookies: DrataroSessionCookies? = null
    private var identity: String? = null
    private var authGeneration = 0
    private val client = HttpClient {
        expectSuccess = true
        install(ContentNegotiation) {
            json(
                Json {
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
    }

    internal suspend fun confirmRegistrationCode(ticket: String, code: String) {
        try {
            client.post("${api}consumer/register-confirm") {
                header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
                contentType(ContentType.Application.Json)
                setBody(RegistrationCode(ticket, code))
            }.body<RegistrationResponse>()
        } catch (error: ResponseException) {
            val text = runCatching { error.response.body<RegistrationResponse>().error }.getOrNull()
            throw IllegalArgumentException(text ?: "Não foi possível concluir o cadastro. Tente novamente.", error)
        }
    }

    internal suspend fun requestPasswordReset(email: String) {
        try {
            client.post("${api}consumer/forgot") {
                header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
                contentType(ContentType.Application.Json)
                setBody(PasswordRecoveryEmail(email))
            }.body<RegistrationResponse>()
        } catch (error: ResponseException) {
            val text = runCatching { error.response.body<RegistrationResponse>().error }.getOrNull()
            throw IllegalArgumentException(text ?: "Não foi possível concluir o cadastro. Tente novamente.", error)
        }
    }

    internal suspend fun updateAccountIdentity(): Account {
        val generation = authGeneration
        val current = client.get("${api}auth/session").body<Session>()
        val updated = current.account
            ?: throw IllegalStateException("Entre novamente para alterar sua conta.")
        // The session must still belong to the same login: no re-auth in between and the same identity.
        val updatedIdentity = updated.id.ifBlank { updated.email }
        if (!current.authenticated || generation != authGeneration || updatedIdentity != identity) {
            throw IllegalStateException("Entre novamente para alterar sua conta.")
        }
        session.value = current
        cookies?.remember(updated)
        return updated
    }
}
