package com.drataro.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

object DrataroRepository {
    private lateinit var client: HttpClient

    private val api = "https://api.drataro.example/api/"

    // Auth identity captured before a request; if it changed while the request was in flight,
    // the stale result is discarded instead of being written.
    var authGeneration = 0

    // Viewer profile identity, checked together with authGeneration before viewer data
    // (such as my-list) is written.
    var viewerGeneration = 0

    private val myList = kotlinx.coroutines.flow.MutableStateFlow<Set<String>>(emptySet())

    suspend fun syncViewerList() {
        val auth = authGeneration
        val viewer = viewerGeneration
        runCatching {
            client.get(savedPath("my-list")) {
                auth()
            }.body<ListResponse>().titles.toSet()
        }.onSuccess { titles ->
            if (auth != authGeneration || viewer != viewerGeneration) return
            myList.value = titles
            viewerPrefs().edit().putStringSet("my-list", titles).apply()
        }
    }

    private suspend inline fun <reified T> profileRequest(
        path: String = "",
        method: HttpMethod = HttpMethod.Get,
        payload: ViewerProfileEdit? = null,
    ): T = try {
        client.request("${api}drataro-profiles$path") {
            this.method = method
            auth()
            if (method != HttpMethod.Get) header(HttpHeaders.Origin, site.trimEnd('/'))
            payload?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }.body<T>()
    } catch (exception: ResponseException) {
        val message = runCatching { exception.response.body<ProfileErrorMessage>().error }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Não foi possível acessar seus perfis."
        throw IllegalArgumentException(message, exception)
    }

    internal suspend fun refreshViewerProfiles() {
        val auth = authGeneration
        val profiles: ViewerProfiles = profileRequest()
        if (auth == authGeneration) updateViewerProfiles(profiles)
    }

}
