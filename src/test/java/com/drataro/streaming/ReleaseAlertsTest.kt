/*
 * Release alerts: a premium account's alert toggle on the details stores the alert and schedules
 * ReleaseNotificationJob; the job posts manual notices once and a followed title's new episode
 * (after recording what was already out), with a link that opens the title; turning the alert
 * off cancels it; an expired session or an ended subscription stops the job, and free accounts
 * get no toggle. A premium account in the foreground is asked for the notification permission,
 * and once refused, led to the app's notification settings.
 */
package com.drataro.streaming

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ReleaseAlertsTest {
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.tag to it.notification }
    private val pending get() = app.getSystemService(JobScheduler::class.java).getPendingJob(ReleaseNotifications.JOB_ID)

    private fun signIn(email: String) = compose.onMainLooper { DrataroRepository.login("google:$email") }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Runs ReleaseNotificationJob once, as the system would, and waits for it to report finished. */
    private fun runJob() {
        val job = Robolectric.buildService(ReleaseNotificationJob::class.java).create().get()
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, ReleaseNotifications.JOB_ID, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        if (job.onStartJob(params)) compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(job).isJobFinished }
    }

    private fun openFarol(intent: Intent? = null): ActivityScenario<MainActivity> {
        val scenario = intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)
        if (intent == null) {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Séries").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Séries").performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("O Farol").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("O Farol").performClick()
        }
        // Until the title's detail is in (its seasons show), its buttons move down as it arrives and a click can miss.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("detail").performScrollToNode(hasText("Temporada 2")) }.isSuccess }
        return scenario
    }

    private fun alertButton(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun followedTitleIsNotifiedOfItsNewEpisodeOnceAndTurningOffCancelsIt() {
        signIn("semsenha@drataro.test")
        val home = openFarol()
        grant()
        compose.waitUntil(15_000) { alertButton("Ativar alertas de lançamento") }
        compose.onNodeWithContentDescription("Ativar alertas de lançamento").performScrollTo().performClick()
        compose.waitUntil(15_000) { alertButton("Desativar alertas de lançamento") }
        assertNotNull(pending)

        runJob() // first run: the manual notices, and the title's releases only recorded
        assertEquals(setOf("drataro-notice:aviso-t2-farol", "drataro-notice:aviso-manutencao"), notifications.map { it.first }.toSet())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        backend.server.release("e-farol-202")
        runJob()
        val (tag, posted) = notifications.single()
        assertEquals("drataro-release:t-farol", tag)
        assertEquals("T2 · E02: O Último Sinal", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val link = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, link.component?.className)
        assertEquals("/o-farol", link.data?.path)
        assertEquals("episode:e-farol-202", link.data?.getQueryParameter("lancamento"))

        home.close()
        openFarol(link).use {
            compose.waitUntil(15_000) { alertButton("Desativar alertas de lançamento") }
            compose.onNodeWithContentDescription("Desativar alertas de lançamento").performScrollTo().performClick()
            compose.waitUntil(15_000) { alertButton("Ativar alertas de lançamento") }
            assertEquals(emptyList<Any>(), notifications)
        }
    }

    @Test
    fun expiredSessionOrEndedPremiumStopsTheJobAndFreeAccountsHaveNoAlertButton() {
        grant()
        signIn("premium@drataro.test")
        runJob()
        assertEquals(2, notifications.size)
        backend.server.reset() // the server forgets the session: auth/session answers 401
        runJob()
        assertNull(pending)
        assertEquals(0, notifications.size)

        signIn("premium@drataro.test")
        assertNotNull(pending)
        backend.server.setPremium("premium@drataro.test", false)
        runJob()
        assertNull(pending)

        signIn("gratis@drataro.test")
        openFarol().use { assertEquals(false, alertButton("Ativar alertas de lançamento") || alertButton("Desativar alertas de lançamento")) }
    }

    @Test
    fun premiumAccountIsAskedForNotificationsThenLedToTheirSettings() {
        signIn("premium@drataro.test")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) {
                var requested: List<String>? = null
                scenario.onActivity { requested = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList() }
                requested == listOf(Manifest.permission.POST_NOTIFICATIONS)
            }
            compose.waitForIdle()
            // Asked once and refused with no rationale to show, the next foreground visit explains instead.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process leaves the foreground
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Impostazioni").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Impostazioni").performClick()
            scenario.onActivity { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivityForResult.intent.action) }
        }
    }
}
