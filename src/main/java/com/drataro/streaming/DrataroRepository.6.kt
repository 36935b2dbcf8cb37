/*
 * Keeps the app's signed-in state in shared state flows and rebuilds it from the server and from
 * preferences stored per identity. restoreSession checks the session with the server and switches
 * the preferences scope when the account changes. It then calls the theme, alert, viewer-profile,
 * list and progress refreshes in a fixed order. clearSession drops cookies and the HTTP client and
 * resets every flow to guest defaults. The generation counters let results started before a
 * sign-out be recognised and discarded.
 */
package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString

object DrataroRepository {

    internal val api: String
    private val site: String
    private var identity: String? = null
    internal var client: HttpClient

    private lateinit var context: Application
    private var cookies: DrataroSessionCookies? = null
    private var latestReleaseCheck: Long? = null

    private val session: MutableStateFlow<Session>
    private val progresses: MutableStateFlow<List<WatchProgress>>
    private val myList: MutableStateFlow<Set<String>>

    private val alerts: MutableStateFlow<Set<String>>

    private var alertsReady = false

    private val viewerProfiles: MutableStateFlow<ViewerProfiles>
    private val activeViewerProfile: MutableStateFlow<ViewerProfile?>
    private val premiumTheme = MutableStateFlow("default")
    /**
     * Only clearSession bumps this; restoreSession compares it before and after its request, so if
     * it captured 3 and a sign-out made it 4, the late result is dropped.
     */
    internal var authGeneration = 0
    internal var viewerGeneration = 0

    private var appearanceRequest = 0
 
    private var pendingViewerId: String? = null


    suspend fun restoreSession() {
        if (cookies?.hasSession() != true) return
        val generation = authGeneration
        val next = runCatching { client.get("${api}auth/session").body<Session>() }.getOrElse { error ->
            // A 401 from the current auth generation means the stored session is gone.
            if (generation == authGeneration && error is ResponseException && error.response.status.value == 401) clearSession()
            return
        }
        if (generation != authGeneration) return
        val account = next.account
        if (!next.authenticated || account == null) { clearSession(); return }
        // The account id, or the email when the id is blank, becomes the identity that names the
        // preferences file read by prefs().
        val nextIdentity = account.id.ifBlank { account.email }
        // Release notifications are stopped and the release check reset only when the identity
        // actually changes, not on every restore.
        if (identity != nextIdentity) {
            ReleaseNotifications.stop(context)
            latestReleaseCheck = null
            identity = nextIdentity
            restoreAlertPreferences()
        }
        session.value = next
        cookies?.remember(account)
        pendingViewerId = prefs().getString("viewer-scope", null)
        restoreLocal()
        refreshPremiumTheme()
        refreshAlerts()
        // A profile-loading failure is swallowed so the list and progress syncs still run.
        runCatching { refreshViewerProfiles() }
        syncViewerList()
        syncProgress()
    }

    private fun clearSession() {
        ReleaseNotifications.stop(context)
        latestReleaseCheck = null
        runCatching {
            CookieManager.getInstance().setCookie(site, "drataro_my_list_session=; Path=/; Max-Age=0; Secure; HttpOnly")
            CookieManager.getInstance().flush()
        }
        authGeneration += 1
        cookies?.invalidateAndClear()
        client.close()
        // Start the next signed-in generation with a fresh cookie view. Any
        // in-flight read from the previous client now sees an old authority.
        cookies = DrataroSessionCookies(context, site)
        client = newClient()
        session.value = Session()
        alerts.value = emptySet()
        alertsReady = false
        // With identity "guest", restoreLocal empties progress and the list without reading any
        // stored values.
        identity = "guest"
        restoreLocal()
        appearanceRequest += 1
        premiumTheme.value = "default"
        viewerGeneration += 1
        pendingViewerId = null
        viewerProfiles.value = ViewerProfiles()
        activeViewerProfile.value = null
    }

    private fun prefs() = context.getSharedPreferences("drataro-v2:$identity", Context.MODE_PRIVATE)
 
    private fun restoreLocal() {
        if (identity == "guest") { progresses.value = emptyList(); myList.value = emptySet(); return }
        progresses.value = runCatching {
            // A missing value falls back to "[]", and any decode failure gives an empty list
            // rather than throwing.
            drataroJson.decodeFromString<List<WatchProgress>>(viewerPrefs().getString("progress", "[]")!!)
        }.getOrDefault(emptyList())
        myList.value = viewerPrefs().getStringSet("my-list", emptySet())!!.toSet()
    }

    private fun persistProgress() {
        // Progress is written only while the session is authenticated, so guest progress stays in
        // memory and is lost on restart.
        if (session.value.authenticated) viewerPrefs().edit().putString("progress", drataroJson.encodeToString(progresses.value)).apply()
    }
}
