package com.drataro.streaming

import android.app.Application
import android.os.SystemClock
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the DrataroRepository class: the release-alert preferences,
// their refresh and toggling, and the sync of release notification delivery.
// Members used here but declared in other parts of the class:
//   private fun viewerWrite(builder: HttpRequestBuilder)
//   private fun prefs(): SharedPreferences
//   private fun auth(builder: HttpRequestBuilder)
object DrataroRepository {
    private lateinit var context: Application
    private lateinit var api: String
    private lateinit var scope: CoroutineScope
    internal lateinit var client: HttpClient

    internal var authGeneration = 0
    private var alertRevision = 0

    private val session = MutableStateFlow(Session())

    private val lock = Mutex()
    private val alerts = MutableStateFlow(emptySet<String>())
    private var alertsReady = false
    private val alertLock = Mutex()
    private var latestReleaseCheck: Long? = null

    /**
     * Prunes notification history and posted notifications to the new set, bumps alertRevision and
     * clears the check throttle only on the first save or when the set changes; the set is always
     * written to prefs and published.
     */
    private fun saveAlertPreferences(enabledIds: Set<String>) {
        if (!alertsReady || alerts.value != enabledIds) {
            alertRevision++
            latestReleaseCheck = null
            ReleaseNotificationHistory(prefs()).retain(enabledIds)
            ReleaseNotifications.retainPosted(context, enabledIds)
        }
        prefs().edit().putStringSet("release-alerts", enabledIds).apply()
        alerts.value = enabledIds
        alertsReady = true
    }

    /**
     * Alerts need both an authenticated session and premium; every alert path checks this before
     * and after any network wait.
     */
    private fun canUseAlerts() = session.value.authenticated && session.value.premium.isPremium

    private suspend fun fetchAlertPreferences(): AlertResponse = client.get("${api}premium/alerts") {
        auth(this)
    }.body<AlertResponse>()

    /**
     * The generation read before taking the lock lets a waiting refresh drop out if auth changed
     * while it queued.
     */
    private suspend fun refreshAlerts() {
        val generation = authGeneration
        alertLock.withLock {
            if (generation != authGeneration) return@withLock
            if (!canUseAlerts()) {
                // The revision moves only when a known set is discarded, so repeated clears do not
                // bump it.
                if (alertsReady) alertRevision++
                alerts.value = emptySet()
                alertsReady = false
                // Without alert access, the known set and delivery are reset, so the next toggle
                // must fetch.
                ReleaseNotifications.stop(context)
                latestReleaseCheck = null
                return@withLock
            }
            try {
                val enabled = fetchAlertPreferences().enabledTitleIds()
                // Auth or premium may have changed during the fetch, so the result is saved only
                // if both still hold.
                if (generation == authGeneration && canUseAlerts()) {
                    saveAlertPreferences(enabled)
                    syncReleaseDelivery()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the coroutine is not swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the alerts known so far.
            }
        }
    }

    suspend fun toggleAlert(titleId: String) {
        val generation = authGeneration
        alertLock.withLock {
            if (generation != authGeneration) return@withLock
            // Throws IllegalStateException for a blank id or a session without alert access.
            check(titleId.isNotBlank() && canUseAlerts())
            // The stored set is used once known; otherwise the server's set is fetched first.
            val current = if (alertsReady) alerts.value else fetchAlertPreferences().enabledTitleIds()
            if (generation != authGeneration || !canUseAlerts()) return@withLock
            // For current {a, b}, toggling b sends enabled false and saves {a}; toggling c sends
            // true and saves {a, b, c}.
            val enabled = titleId !in current
            client.put("${api}premium/alerts") {
                auth(this)
                viewerWrite(this)
                contentType(ContentType.Application.Json)
                setBody(AlertWrite(titleId, enabled))
            }
            // Local state changes only after the put returns; if the put throws, the stored set
            // stays as it was.
            if (generation == authGeneration && canUseAlerts()) {
                saveAlertPreferences(if (enabled) current + titleId else current - titleId)
                syncReleaseDelivery()
            }
        }
    }

    internal fun syncReleaseDelivery() {
        if (!canUseAlerts()) return
        if (!ReleaseNotifications.canPost(context)) {
            ReleaseNotifications.stop(context)
            return
        }
        ReleaseNotifications.schedule(context)
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle.
        val checkedAt = SystemClock.elapsedRealtime()
        // With previous 1,000,000 ms, a call at 1,200,000 returns early, while one at 1,400,000
        // starts a refresh.
        val previous = latestReleaseCheck
        // Checks run at most once every five minutes.
        if (previous != null && checkedAt - previous < 300_000L) {
            return
        }
        latestReleaseCheck = checkedAt
        // Launched rather than called, since callers inside alertLock would otherwise wait on the
        // same lock.
        scope.launch { refreshAlerts() }
    }

}
