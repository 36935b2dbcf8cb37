/*
 * Keeps the app's session, saved titles and release alerts in one singleton and talks to the
 * server through a shared HTTP client. Login ends by confirming the session with the server, then
 * restores local preferences and refreshes remote data in a fixed order. The counters
 * authGeneration and viewerGeneration are read before network calls so that late answers can be
 * dropped. When signed in, list changes go to the server and are also kept in viewer-scoped
 * preferences; when signed out, they stay in memory only.
 */
package com.drataro.streaming

import android.app.Application
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlinx.coroutines.flow.MutableStateFlow

object DrataroRepository {
    private const val LIST_KEY = "my-list"
    private const val ALERTS_KEY = "release-alerts"
    private const val VIEWER_SCOPE_KEY = "viewer-scope"
    private lateinit var context: Application
    private val site: String
    private val api: String
    private var client: HttpClient
    private var cookies: DrataroSessionCookies? = null
    private val session: MutableStateFlow<Session>
    private val myList: MutableStateFlow<Set<String>>
    private val alerts: MutableStateFlow<Set<String>>
    private var identity: String? = null
    private var pendingViewerId: String? = null
    private var authGeneration = 0
    private var viewerGeneration = 0
    private var alertsReady = false
    private var latestReleaseCheck: Long? = null

    private suspend fun finishLogin() {
        val current = client.get("${api}auth/session") {
            auth()
        }.body<Session>()
        // This throws before any state changes, so a failed confirmation leaves the previous
        // session in place.
        check(current.authenticated && current.account != null) { "O servidor n\u00e3o confirmou sua conta." }
        // Bumping this before the new session is set makes any list request still running from the
        // earlier login discard its answer.
        authGeneration++
        ReleaseNotifications.stop(context)
        latestReleaseCheck = null
        session.value = current
        cookies?.remember(current.account)
        val account = current.account!!
        // Accounts without an id fall back to their e-mail as the local identity.
        val accountIdentity = account.id.ifBlank { current.account.email }
        check(accountIdentity.isNotBlank()) { "Conta sem identifica\u00e7\u00e3o." }
        identity = accountIdentity
        pendingViewerId = prefs().getString(VIEWER_SCOPE_KEY, null)
        restoreLocal()
        restoreAlertPreferences()
        refreshPremiumTheme()
        refreshAlerts()
        // A failure in refreshViewerProfiles or syncProgress is swallowed so login still
        // completes; failures in the other refresh steps propagate.
        runCatching { refreshViewerProfiles() }
        syncViewerList()
        runCatching { syncProgress() }
        resolveContinueTitles()
    }

    internal suspend fun offlineSessionCookies(): List<Cookie> =
        cookies?.get(Url(site)).orEmpty()

    suspend fun logout() {
        // A failed server logout is ignored, so clearSession always runs.
        runCatching {
            client.post("${api}auth/logout") {
                auth()
            }
        }
        clearSession()
    }

    suspend fun playerOptions(item: PlaybackItem): PlaybackOptions =
        client.get(
            "${api}player-options/${if (item.episode) "episode" else item.mediaType}/${Uri.encode(item.id)}"
        ).body()

    suspend fun toggleList(slug: String) {
        val authGen = authGeneration
        val viewerGen = viewerGeneration
        val current = myList.value
        // Flips membership: with {a, b}, slug b gives {a} and slug c gives {a, b, c}.
        val next = if (slug in current) current - slug else current + slug
        if (!session.value.authenticated) {
            myList.value = next
        } else {
            val saved = client.put(savedPath(LIST_KEY)) {
                auth()
                viewerWrite()
                contentType(ContentType.Application.Json)
                setBody(ListResponse(next.toList()))
            }.body<ListResponse>().titles.toSet()
            // A login change or viewer switch during the request makes this answer stale.
            if (authGen != authGeneration || viewerGen != viewerGeneration) return
            // The server's returned list replaces the local one, not the computed next set.
            myList.value = saved
        }
        if (session.value.authenticated) {
            viewerPrefs().edit().putStringSet(LIST_KEY, myList.value).apply()
        }
    }

    private fun restoreAlertPreferences() {
        val saved = prefs().getStringSet(ALERTS_KEY, null)
        alerts.value = saved.orEmpty().toSet()
        // A missing key leaves alertsReady false, while a saved empty set makes it true.
        alertsReady = saved != null
    }
}
