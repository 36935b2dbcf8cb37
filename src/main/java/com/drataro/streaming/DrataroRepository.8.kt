package com.drataro.streaming

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

object DrataroRepository {

    /** Points every progress entry whose video key belongs to [title] at that
     *  title's slug and persists the result. */
    private fun identifyProgress(title: Title) {
        val slugs = title.queue().map(PlaybackItem::videoKey).toSet()
        val aligned = progresses.value.any { it.videoKey in slugs && it.titleSlug != title.slug }
        if (!aligned) return
        val updated = progresses.value.map { progress ->
            if (progress.videoKey in slugs) progress.copy(titleSlug = title.slug) else progress
        }
        progresses.value = updated
        persistProgress()
    }

    /** Loads the details of available catalog titles, one after another, until no
     *  resumable progress entry is left without a title slug. */
    suspend fun resolveContinueTitles() {
        if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
        catalog.value.titles.filter { it.available() }.forEach { item ->
            if (progresses.value.none { it.resumable() && it.titleSlug.isBlank() }) return
            runCatching { detail(item.slug) }
        }
    }

    /** Signs in with a Google ID token sent as a bearer token. */
    suspend fun login(idToken: String) {
        client.post("${api}auth/google") {
            header(HttpHeaders.Authorization, "Bearer $idToken")
        }
        finishLogin()
    }

    suspend fun loginDrataro(email: String, password: String) {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw IllegalArgumentException("Informe um e-mail válido.")
        }
        try {
            client.post("${api}consumer/login") {
                header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
                contentType(ContentType.Application.Json)
                setBody(mapOf("login" to email, "password" to password))
            }
        } catch (error: ResponseException) {
            throw IllegalArgumentException(
                when (error.response.status.value) {
                    400, 401 -> "E-mail ou senha incorretos."
                    429 -> "Muitas tentativas. Aguarde e tente novamente."
                    else -> "Não foi possível entrar. Tente novamente."
                },
                error
            )
        }
        finishLogin()
    }

    /**
     * Sends the registration to Drataro and returns the ticket of the
     * confirmation code it sends. A rejected request is reported with the
     * server's error message when it has one.
     */
    internal suspend fun requestRegistrationCode(
        username: String,
        name: String,
        email: String,
        password: String,
        acceptedTerms: Boolean
    ): String = try {
        val response = client.post("${api}consumer/register") {
            header(HttpHeaders.Origin, site.trimEnd(*charArrayOf()))
            contentType(ContentType.Application.Json)
            setBody(
                RegistrationDetails(
                    username,
                    name,
                    email,
                    password,
                    acceptedTerms
                )
            )
        }.body<RegistrationResponse>()
        response.ticket ?: error("A Drataro não confirmou o envio do código.")
    } catch (error: ResponseException) {
        val message = error.response.runCatching {
            body<RegistrationResponse>().error
        }.getOrNull() ?: "Não foi possível concluir o cadastro. Tente novamente."
        throw IllegalArgumentException(message, error)
    }

}
