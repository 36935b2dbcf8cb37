package com.drataro.streaming

import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

object DrataroRepository {
    private val api: String
    private var client: HttpClient
    private var authGeneration = 0

    internal suspend fun avatarCollections(): List<AvatarCollection> = try {
        client.request("${api}drataro-profiles/avatars") { method = HttpMethod.Get; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd(*charArrayOf())) }.body<AvatarCollections>().collections
    } catch (e: ResponseException) {
        val message = runCatching { e.response.body<ProfileErrorMessage>().error }.getOrNull()?.takeIf(String::isNotBlank) ?: "Não foi possível acessar seus perfis."
        throw IllegalArgumentException(message, e)
    }

    internal suspend fun saveViewerProfile(id: String?, details: ViewerProfileEdit?) {
        val generation = authGeneration
        val profiles = try {
            val response = if (id == null) {
                client.request("${api}drataro-profiles") { method = HttpMethod.Post; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd(*charArrayOf())); if (details != null) { contentType(ContentType.Application.Json); setBody(details) } }
            } else {
                client.request("${api}drataro-profiles/${Uri.encode(id)}") { method = HttpMethod.Put; auth(); if (method != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd(*charArrayOf())); if (details != null) { contentType(ContentType.Application.Json); setBody(details) } }
            }
            response.body<ViewerProfiles>()
        } catch (e: ResponseException) {
            val message = runCatching { e.response.body<ProfileErrorMessage>().error }.getOrNull()?.takeIf(String::isNotBlank) ?: "Não foi possível acessar seus perfis."
            throw IllegalArgumentException(message, e)
        }
        // Only apply the result if authentication hasn't changed since the request started.
        if (generation == authGeneration) updateViewerProfiles(profiles)
    }
}
