/*
 * Keeps the app-wide catalog, session and a per-title detail cache in one singleton, and `client`
 * must be assigned before any call. `refresh` runs under a mutex: it loads the catalog from three
 * endpoints, empties the detail cache and bumps a revision counter. It then revalidates a
 * signed-in session and syncs progress. `detail` serves titles from the cache for 30 seconds, then
 * from the API.
 */
package com.drataro.streaming

import android.net.Uri
import android.os.SystemClock
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DrataroRepository {
    private val lock = Mutex()
    /**
     * `refresh` reads this before and after the session request and drops the response if the
     * value changed in between.
     */
    internal var authGeneration = 0

    internal lateinit var client: HttpClient

    private val catalog = MutableStateFlow(CatalogState())
    private val detailRevision = MutableStateFlow(0)
    private val detailCache = mutableMapOf<String, CachedTitle>()
    private val session = MutableStateFlow(Session())
    suspend fun refresh() {
        lock.withLock {
            // The spinner shows only when no titles exist yet, so a refresh over a loaded catalog
            // keeps showing it.
            catalog.value = catalog.value.copy(error = null, isLoading = catalog.value.titles.isEmpty())
            try {
                val loaded = loadCatalog(
                    catalog.value,
                    { client.get("${api}titles").body() },
                    { client.get("${api}collections").body() },
                    { client.get("${api}menu").body() }
                )
                catalog.value = loaded
                // With the cache emptied, the next `detail` call refetches every title against the
                // new catalog.
                detailCache.clear()
                detailRevision.value += 1
                if (session.value.authenticated) {
                    val current = authGeneration
                    // A failed session request becomes null and leaves the current session
                    // untouched.
                    val loadedSession = runCatching {
                        client.get("${api}auth/session") { auth() }.body<Session>()
                    }.getOrNull()
                    // Responses that arrive after a sign-in or sign-out are ignored.
                    if (loadedSession != null && current == authGeneration && loadedSession.authenticated) {
                        val premiumChanged = loadedSession.premium.isPremium() != session.value.premium.isPremium()
                        session.value = loadedSession
                        if (premiumChanged) refreshPremiumTheme()
                        refreshAlerts()
                    } else if (loadedSession != null && current == authGeneration) {
                        logout()
                    }
                }
                if (session.value.authenticated) syncProgress()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Non-HTTP failures give a null status and get the connection message.
                val status = (cause as? ResponseException)?.response?.status?.value
                val message = when (status) {
                    401, 403 -> "Acesso não autorizado. Entre na sua conta e tente novamente."
                    else -> "Verifique sua conexão e tente novamente."
                }
                catalog.value = catalog.value.copy(isLoading = false, error = message)
            }
        }
    }

    suspend fun detail(slug: String, fresh: Boolean = false): Title {
        // A title loaded at 10,000 ms is served from cache until 39,999 ms, and `fresh` always
        // skips the cache.
        if (!fresh) detailCache[slug]?.takeIf { SystemClock.elapsedRealtime() - it.loadedAt < 30_000L }?.let { return it.title }
        val response = client.get("${api}titles/${Uri.encode(slug)}") {
            parameter("native", 1)
        }.body<TitleResponse>()
        val title = checkNotNull(response.title) { "Conteúdo não encontrado." }
        check(title.visible()) { "Este conteúdo ainda não foi publicado." }
        // A missing or unpublished title throws above, so only visible titles are cached.
        detailCache[slug] = CachedTitle(title, SystemClock.elapsedRealtime())
        identifyProgress(title)
        return title
    }
    suspend fun openDetail(slug: String): Title = retryInitialDetail { detail(slug) }
}
