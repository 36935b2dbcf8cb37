/*
 * A process-wide singleton holds one Ktor HTTP client and the observable state flows for catalog,
 * session, lists, progress, alerts and viewer profiles. The selected viewer profile yields a scope
 * string, and that scope picks both the SharedPreferences file and the API path prefix. When the
 * scope changes, viewerGeneration goes up and restoreLocal runs. Engagement calls swallow every
 * failure, so callers never see an exception from them.
 */
package com.drataro.streaming

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

object DrataroRepository {
    private var alertRevision = 0
    private var alertsReady = false
    private var appearanceRequest = 0
    private var latestReleaseCheck: Long? = null
    val site = "https://preview.stream-service.example/"
    internal val api = site + "api/"
    private var accountIdentity = "guest"
    private lateinit var context: Application
    private var cookies: DrataroSessionCookies? = null
    /**
     * With SupervisorJob, a failing launched child does not cancel the scope or its other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Mutex()
    private val alertsLock = Mutex()
    private val releaseCheckLock = Mutex()
    /**
     * Built during object initialization, after cookies is declared, so at that point cookies is
     * still null.
     */
    internal var client = newClient()
    private var viewerPendingScope: String? = null
    internal var authGeneration = 0; internal var viewerGeneration = 0
    val catalog = MutableStateFlow(CatalogState())
    val session = MutableStateFlow(Session())
    val myList = MutableStateFlow<Set<String>>(emptySet())
    val progresses = MutableStateFlow<List<WatchProgress>>(emptyList())
    val detailRevision = MutableStateFlow(0)
    val alerts = MutableStateFlow<Set<String>>(emptySet())
    internal val viewerProfiles = MutableStateFlow(ViewerProfiles())
    internal val activeViewerProfile = MutableStateFlow<ViewerProfile?>(null)
    internal val premiumTheme = MutableStateFlow("default")
    private val detailCache = LinkedHashMap<String, CachedTitle>()

    private fun newClient() = HttpClient(OkHttp) {
        // Non-2xx responses throw, and the runCatching blocks below turn that into null or a
        // no-op.
        expectSuccess = true
        install(ContentNegotiation) { json(drataroJson) }
        // Uses an in-memory store that accepts all cookies whenever cookies is null.
        install(HttpCookies) { storage = cookies ?: AcceptAllCookiesStorage() }
        install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 }
        defaultRequest { header(HttpHeaders.Accept, "application/json"); header(HttpHeaders.CacheControl, "no-cache"); header("X-Drataro-Platform", "android"); header("X-Drataro-App-Build", "com.drataro.streaming.preview.paralelo/2.1.55") }
    }
    internal fun launchEngagement(block: suspend () -> Unit) { scope.launch { block() } }

    /**
     * Returns null for a blank token and for any network, status or parse failure.
     */
    internal suspend fun beginEngagement(videoKey: String): String? = runCatching {
        val response = client.post("${api}engagement/start") { contentType(ContentType.Application.Json); setBody(EngagementStart(videoKey)) }.body<EngagementSession>()
        response.token.ifBlank { null }
    }.getOrNull()
    /**
     * Failures are dropped, and a null event is still posted.
     */
    internal suspend fun reportEngagement(event: EngagementBeat?) { runCatching { client.post("${api}engagement/heartbeat") { contentType(ContentType.Application.Json); setBody(event) } } }
    // The primary profile has no scope of its own and falls back to the pending one.
    private fun viewerScope(): String? = activeViewerProfile.value?.takeUnless { it.primary }?.id ?: viewerPendingScope
    /**
     * For example, profile id "kid" under identity "guest" opens "drataro-v2:guest:viewer:kid". A
     * null scope falls back to prefs().
     */
    private fun viewerPrefs(): SharedPreferences = viewerScope()?.let { context.getSharedPreferences("drataro-v2:$accountIdentity:viewer:$it", Application.MODE_PRIVATE) } ?: prefs()
    /**
     * For example, scope "a b" with path "x" gives api + "drataro-profiles/a%20b/x". A null scope
     * gives api + "x".
     */
    private fun savedPath(path: String, viewer: String? = viewerScope()): String = viewer?.let { api + "drataro-profiles/${Uri.encode(it)}/$path" } ?: api + path
    private fun HttpRequestBuilder.viewerWrite() { header(HttpHeaders.Origin, site.trimEnd('/')) }
    private fun applyViewerProfile(profile: ViewerProfile?) {
        // Captured before the pending scope is overwritten, so the comparison below sees only real
        // scope changes. Selecting the primary profile clears the pending scope to null.
        val previous = viewerScope()
        viewerPendingScope = profile?.takeUnless { it.primary }?.id
        activeViewerProfile.value = profile
        // Persists the chosen id, which updateViewerProfiles reads back to reselect the same
        // profile.
        prefs().edit().putString("viewer-profile", profile?.id).putString("viewer-scope", viewerPendingScope).apply()
        if (previous != viewerScope()) { viewerGeneration += 1; restoreLocal() }
    }
    private fun updateViewerProfiles(result: ViewerProfiles) {
        viewerProfiles.value = result
        val selected = prefs().getString("viewer-profile", null)
        // Falls back to the first profile when the saved id is missing, and to null when the list
        // is empty.
        applyViewerProfile(result.profiles.firstOrNull { it.id == selected } ?: result.profiles.firstOrNull())
    }
    /**
     * An unknown id returns with nothing changed. The profile is applied synchronously before the
     * background task is launched.
     */
    internal fun selectViewerProfile(id: String) { val profile = viewerProfiles.value.profiles.firstOrNull { it.id == id } ?: return; applyViewerProfile(profile); scope.launch { selectViewerProfileTask() } }
}
