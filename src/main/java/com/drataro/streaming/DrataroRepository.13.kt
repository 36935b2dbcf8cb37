package com.drataro.streaming

import android.app.Application
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of the DrataroRepository object. It holds the shared state and the
// release-notification check, which checks the session, posts manual notices and
// title release alerts under a lock.
//
// Members used here but declared elsewhere in the object:
//   private val api: String
//   private fun prefs(): SharedPreferences
//   private fun saveAlertPreferences(enabledIds: Set<String>)
//   private suspend fun fetchAlertPreferences(): AlertResponse
//   private fun HttpRequestBuilder.auth()
object DrataroRepository {
    /**
     * Serializes the repository's other operations; the release check takes only its own lock and
     * alertLock.
     */
    private val lock = Mutex()
    private val alertLock = Mutex()
    private val releaseCheckLock = Mutex()
    private var alertRevision = 0
    private lateinit var context: Application
    private var cookies: DrataroSessionCookies? = null
    private var identity: String? = null
    /**
     * Snapshotted before each request and compared afterwards, so that a response arriving after
     * the value changes is dropped rather than applied.
     */
    internal var authGeneration: Int = 0
    private lateinit var client: HttpClient
    private val session = MutableStateFlow(Session(premium = PremiumStatus("free")))

    /**
     * Requires every step to succeed in order: session, optional manual notices, alert
     * preferences, then per-title checks. A 401 or 403 on any of them stops notifications if
     * authGeneration is unchanged.
     */
    internal suspend fun checkReleaseNotifications() {
        // Holding releaseCheckLock across every request keeps overlapping calls from posting the
        // same notice twice.
        releaseCheckLock.withLock {
            val current = cookies
            // A missing session or the "guest" identity turns notifications off instead of just
            // skipping this run.
            if (current == null || !current.hasSession() || identity == "guest") {
                ReleaseNotifications.stop(context)
                return
            }

            if (!ReleaseNotifications.canPost(context)) return

            val requestGeneration = authGeneration
            val requestIdentity = identity
            try {
                val freshSession: Session = client.get("${api}auth/session") { auth() }.body()
                // The request suspended, so any session change made meanwhile makes this response
                // stale.
                if (requestGeneration != authGeneration || requestIdentity != identity) return
                // The account matches when its id equals the saved identity, or its email does
                // when the id is blank.
                if (!freshSession.authenticated ||
                    freshSession.account?.let { it.id.ifBlank { it.email } } != requestIdentity ||
                    !freshSession.premium.isPremium()) {
                    ReleaseNotifications.stop(context)
                    return
                }

                try {
                    val manualNotices: ManualNotices = client.get("${api}premium/manual-notices") { auth() }.body()
                    if (requestGeneration != authGeneration || requestIdentity != identity) return
                    val preferences = prefs()
                    val seen = preferences.getStringSet("manual-notice-history", emptySet()).orEmpty()
                    // Notices are tried from the end of the list backwards, and a notice counts as
                    // new only when post returns true, so a failed post is retried next time.
                    val newNotices = manualNotices.notices.asReversed().filter { it.id !in seen && ReleaseNotifications.post(context, it) }
                    if (newNotices.isNotEmpty()) {
                        // Pruned to ids still on the server plus the new ones, so with seen {a,b},
                        // server list [b,c] and c posted, the history becomes {b,c}.
                        preferences.edit().putStringSet("manual-notice-history",
                            seen.intersect(manualNotices.notices.map(ManualNotice::id).toSet()) + newNotices.map(ManualNotice::id)).apply()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Manual notices are optional; title alerts are still checked.
                }

                // The preferences are read and saved under alertLock, and alertRevision is
                // captured alongside them. A later change to alertRevision can then end the title
                // loop.
                val alertState = alertLock.withLock {
                    if (requestGeneration != authGeneration || identity != requestIdentity) return@withLock null
                    val response = fetchAlertPreferences()
                    if (requestGeneration != authGeneration || identity != requestIdentity) return@withLock null
                    saveAlertPreferences(response.enabledTitleIds())
                    response.deviceTitleIds() to alertRevision
                } ?: return
                val (enabled, requestRevision) = alertState
                val history = ReleaseNotificationHistory(prefs())
                // History and posted notifications for titles no longer enabled are dropped before
                // the empty-set return, so turning every alert off also clears them.
                history.retain(enabled)
                ReleaseNotifications.retainPosted(context, enabled)
                if (enabled.isEmpty()) return
                // Fetched without auth(), so only the per-title filter below ties results to this
                // account.
                val titles: TitlesResponse = client.get("${api}titles").body()
                for (alert in titles.titles.filter { it.id in enabled && it.slug.isNotBlank() && it.visible() }) {
                    // Rechecked before and after each per-title request, because the loop can run
                    // long enough for the session or the alert choices to change.
                    if (requestGeneration != authGeneration || requestRevision != alertRevision) return
                    // A title that fails to load is skipped.
                    val title = try {
                        client.get("${api}titles/${Uri.encode(alert.slug)}").body<TitleResponse>().title
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        continue
                    }
                    if (requestGeneration != authGeneration || requestRevision != alertRevision) return
                    // Skips a title whose detail response has no title, a different id or a hidden
                    // title.
                    if (title == null || title.id != alert.id || !title.visible()) continue
                    history.observe(title) { ReleaseNotifications.post(context, title, it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // The status is acted on only while authGeneration is unchanged, so a rejection of
                // an already replaced session does not stop the new session's notifications.
                if (requestGeneration == authGeneration && e.response.status.value in listOf(401, 403)) {
                    ReleaseNotifications.stop(context)
                }
            } catch (e: Exception) {
                // Other failures end this check; the next check tries again.
            }
        }
    }
}
