/*
 * The Android version rule (notice dialog, blocked panel, other activities
 * finished, invalid rules ignored) and the in-app update checks behind the installed signer check
 * (the manual check ends there under Robolectric; validate and stageVerifiedApk are tested past it).
 */
package com.drataro.streaming

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each test launches its own activities; the empty Compose rule only supplies waits and node
 * lookups.
 */
@RunWith(AndroidJUnit4::class)
class VersionPolicyAndUpdatesTest {
    /**
     * Order 0: the backend is set up before the Compose rule and torn down after it.
     */
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The update API base as BuildEnv routes it. The release is fetched from it, and validate is
     * checked against this same value.
     */
    private val updateApi = BuildEnv.route("https://preview.streaming.example/")
    /**
     * A getter: each read downloads and decodes the latest release again, so the tests copy it to
     * a local once.
     */
    private val release get() = drataroJson.decodeFromString(AppRelease.serializer(), URL(updateApi + "api/app/android/latest").readText())

    /**
     * True while at least one node shows exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The rule and the update state live in process-wide objects: put them back for the next tests
    // (from the main looper, where the host's own refresh may still hold the policy's lock).
    @After
    fun forgetRule() {
        backend.server.reset()
        compose.onMainLooper { AndroidVersionPolicies.refresh() }
        AppUpdates.state.value = UpdateState()
    }

    @Test
    fun noticeRuleShowsTheDialogUntilContinuar() {
        // The rule goes first and covers versions below 999, compared part by part as numbers. For
        // example, "1.4.2" against "999" compares 1 with 999, gives a negative result, and the
        // notice applies.
        backend.server.versionRule("notice", "Há uma versão nova do app.")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { shown("Há uma versão nova do app.") }
            compose.onNodeWithText("Continuar").performClick()
            // After Continuar the dialog goes away.
            compose.waitUntil(5_000) { !shown("Há uma versão nova do app.") }
        }
    }

    @Test
    fun blockedRuleFinishesTheActivitiesAndShowsThePanel() {
        // The page activity is built before the blocked rule exists, so it starts and stays open.
        val page = Robolectric.buildActivity(DrataroWebPageActivity::class.java,
            Intent(app, DrataroWebPageActivity::class.java).putExtra("url", DrataroRepository.site + "ajuda")).setup().get()
        assertFalse(page.isFinishing)
        backend.server.versionRule("blocked", "Esta versão foi bloqueada.")
        // The page asks again every minute.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); page.isFinishing }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("android-version-blocked").fetchSemanticsNodes().isNotEmpty() }
            // The panel shows the blocked rule's own message.
            assertTrue(shown("Esta versão foi bloqueada."))
            compose.onNodeWithText("Baixar App").performClick()
            // The download button starts an activity whose data is the routed download page.
            assertEquals(BuildEnv.route(DRATARO_DOWNLOAD_PAGE), shadowOf(app).nextStartedActivity.data.toString())
            // With the panel shown, back finishes the activity.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun invalidRuleKeepsTheLastRule() {
        backend.server.versionRule("notice", "Há uma versão nova do app.")
        // Loads the valid notice first, so there is a last rule to keep.
        runBlocking { AndroidVersionPolicies.refresh() }
        // Three invalid rules are tried in turn: an unknown mode, a blank message and a message
        // 601 characters long. Each is put first, so it is the one the server answers with.
        for ((mode, message) in listOf("proibido" to "Atualize.", "blocked" to " ", "blocked" to "x".repeat(601))) {
            backend.server.versionRule(mode, message)
            runBlocking { AndroidVersionPolicies.refresh() }
            // The refresh drops each invalid answer and keeps the earlier notice.
            assertEquals("Há uma versão nova do app.", AndroidVersionPolicies.rule.value?.message)
        }
    }

    @Test
    fun manualUpdateCheckStopsAtTheUnmatchedSignature() {
        // Signs in before the activity starts, so the account screen can be reached.
        compose.onMainLooper { DrataroRepository.login("google:gratis@drataro.test") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("profile-menu").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("profile-menu").performClick()
            compose.onNodeWithText("Conta").performClick()
            // The button may lie below the visible part of the account screen.
            compose.onNodeWithText("Verificar atualizações").performScrollTo().performClick()
            // Idles the main looper in each check, so the work the update check posts there runs;
            // this message is where the manual check stops under Robolectric.
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); shown("Não foi possível verificar atualizações. Tente novamente mais tarde.") }
        }
    }

    @Test
    fun validateRefusesAReleaseFailingAnyCheck() {
        val release = release
        val apk = URL(release.apkUrl)
        // The defaults form a release that validate accepts, as the first assertion checks; each
        // later call changes one input.
        fun valid(r: AppRelease = release, pkg: String = "com.drataro.streaming", api: String = updateApi, installed: Long = 59, sdk: Int = 35, cert: String = release.certificateSha256) =
            validate(r, pkg, api, installed, sdk, cert)
        assertTrue(valid())
        assertFalse(valid(pkg = "com.drataro.streaming.preview"))
        // The same host, port and path over http.
        assertFalse(valid(release.copy(apkUrl = URL("http", apk.host, apk.port, apk.file).toString())))
        // https, but on port 1.
        assertFalse(valid(release.copy(apkUrl = URL("https", apk.host, 1, apk.file).toString())))
        // A different update API from the one serving the release.
        assertFalse(valid(api = "https://outro.example/"))
        // An installed version equal to the release's is not an update.
        assertFalse(valid(installed = release.versionCode))
        // A device SDK one below the release's minimum.
        assertFalse(valid(sdk = release.minSdk - 1))
        // A certificate other than the one the release declares.
        assertFalse(valid(cert = AppUpdates.testCertificate))
    }

    @Test
    fun stageVerifiedApkKeepsOnlyTheDeclaredBody() {
        val release = release
        val body = URL(release.apkUrl).readBytes()
        val directory = File(app.cacheDir, "updates")
        // Runs stageVerifiedApk on [bytes] with empty callbacks and returns the problem of the
        // UpdateTransferException it throws. A successful call or any other exception fails the
        // cast, and so the test.
        fun problem(bytes: ByteArray) = (runCatching { stageVerifiedApk(release, directory, bytes.inputStream(), {}, {}) {} }
            .exceptionOrNull() as UpdateTransferException).problem
        // One extra byte, so the size no longer matches the release's declared bytes.
        assertEquals(UpdateProblem.SIZE, problem(body + 0))
        // One byte short.
        assertEquals(UpdateProblem.SIZE, problem(body.copyOf(body.size - 1)))
        // Same size with one byte changed in the middle, so only the SHA-256 checksum can catch
        // it.
        assertEquals(UpdateProblem.CHECKSUM, problem(body.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }))
        // Refused bodies leave no file in the directory.
        assertEquals(0, directory.list()!!.size)
        var checked: File? = null
        // The last lambda receives the staged file.
        val staged = stageVerifiedApk(release, directory, body.inputStream(), {}, {}) { checked = it }
        // The file handed to the check is the one returned.
        assertEquals(staged, checked)
        // The staged file holds exactly the downloaded body.
        assertArrayEquals(body, staged.readBytes())
    }
}
