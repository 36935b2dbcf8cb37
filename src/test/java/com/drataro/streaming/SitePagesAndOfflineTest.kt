/*
 * Site pages and offline downloads. Robolectric runs no page script, so the tests play the
 * offline page: they post its messages through the port the app hands the page.
 */
package com.drataro.streaming

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebMessage
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort

/**
 * No shadows are installed. Each test starts its activities itself, either from the intent the app
 * fired or with ActivityScenario.
 */
@RunWith(AndroidJUnit4::class)
class SitePagesAndOfflineTest {
    /**
     * Order 0: the backend is set up before the Compose rule and outlives it.
     */
    @get:Rule(order = 0)
    val backend = FreshBackend()

    /**
     * An empty rule launches no activity. It only supplies waits and node lookups over whatever
     * activity the test starts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val repo = DrataroRepository
    /**
     * One day (86,400,000 ms) after the test instance is made. Each bridge message carries it as
     * expiresAt, so a download counts as unexpired unless a test passes its own value.
     */
    private val later = System.currentTimeMillis() + 86_400_000

    /**
     * Signs in through the repository with the token form the stub accepts, skipping the screens;
     * runBlocking returns once login does.
     */
    private fun signIn() = runBlocking { repo.login("google:gratis@drataro.test") }

    /** Builds the activity the app last started, from the intent it started it with. */
    private fun <A : Activity> started(type: Class<A>): A {
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
        // start, or null when nothing was started.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // setup() takes the activity through create, start and resume, so it is built as the app
        // would show it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits for work that ends on the main thread (waitUntil alone does not run its queue here). */
    private fun await(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** The activity's WebView, once the cookies are set and its first page is loading. */
    private fun webOf(activity: Activity): WebView {
        // Searches the view tree depth first and returns the first WebView found, or null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // !! fails the test when the activity has no WebView.
        return find(activity.window.decorView)!!.also { web -> await { web.url != null } }
    }

    /** Opens the app signed in, as a link to [path] on the site does. */
    private fun openApp(path: String = "") {
        signIn()
        // A VIEW intent for site + path, as a tapped site link delivers; an empty path opens the
        // home.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(repo.site + path), app, MainActivity::class.java))
    }

    @Test
    fun sitePagesShowOnlyTheSitesOwnPagesWithTheSessionCookie() {
        val foreign = Intent(app, DrataroWebPageActivity::class.java).putExtra("url", "https://example.com/ajuda")
        // A URL outside the site finishes the page activity during setup, before any page loads.
        assertTrue(Robolectric.buildActivity(DrataroWebPageActivity::class.java, foreign).setup().get().isFinishing)
        openApp()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("profile-menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("profile-menu").performClick()
        compose.onNodeWithText("Ajuda").performClick()
        val page = started(DrataroWebPageActivity::class.java)
        val web = webOf(page)
        // The help item opens the site's own ajuda page.
        assertEquals(repo.site + "ajuda", shadowOf(web).lastLoadedUrl)
        // The session cookie is set for the site, so the page loads signed in.
        assertTrue(CookieManager.getInstance().getCookie(repo.site).contains("drataro_session="))
        // Back walks the page history, then leaves.
        listOf("ajuda", "gerenciar-conta").forEach { shadowOf(web).pushEntryToHistory(repo.site + it) }
        page.onBackPressedDispatcher.onBackPressed()
        // The first back press calls goBack once and leaves the activity open; the pair checks
        // both facts in one assertion.
        assertEquals(1 to false, shadowOf(web).goBackInvocations to page.isFinishing)
        page.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(page.isFinishing)
    }

    /** The page's end of the port the app hands the /offline/ page once it has loaded. */
    private fun bridge(activity: OfflineDownloadsActivity): RoboWebMessagePort {
        val web = webOf(activity)
        // The shadow WebView loads nothing, so the page-finished callback is run by hand; the app
        // creates its message channel in answer to it.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        // createdPorts holds the port pair of every channel made; last() is the one this page
        // finish produced.
        return shadowOf(web).createdPorts.last()[1]
    }

    /** Posts one page message and waits for the app's answer ("ok" or "error"). */
    private fun RoboWebMessagePort.send(action: String, vararg fields: Pair<String, Any>): String {
        // Counts the answers before posting, so the wait below ends on a new answer rather than an
        // earlier one.
        val answers = receivedMessages.size
        val subject = offlineAccountSubject(repo.session.value.account?.email.orEmpty())
        // Map plus replaces keys already present, so a caller's "expiresAt" or "subject" in
        // [fields] overrides the default. Every message uses id "imp-1", which names one
        // download's files.
        postMessage(WebMessage(JSONObject(mapOf("action" to action, "id" to "imp-1", "subject" to subject, "expiresAt" to later) + fields).toString()))
        // await idles the main looper, where the app handles the message and answers it.
        await { receivedMessages.size > answers }
        return receivedMessages.last()
    }

    /**
     * offset is where this chunk starts in the file; NO_WRAP keeps the Base64 text on one line.
     */
    private fun RoboWebMessagePort.append(name: String, offset: Long, bytes: ByteArray) =
        send("append", "name" to name, "offset" to offset, "bytes" to Base64.encodeToString(bytes, Base64.NO_WRAP))

    /**
     * The fixed fields name f0.m3u8 as the entry. Extra pairs come after them and reach send's map
     * last, so they win.
     */
    private fun play(vararg fields: Pair<String, Any>) = arrayOf("entry" to "f0.m3u8", "label" to "A Última Estação",
        "videoKey" to "mux:estacaofilme", "entityId" to "t-estacao", *fields)

    /**
     * A playlist of one 2-second segment, f1.bin, closed with ENDLIST.
     */
    private val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nf1.bin\n#EXT-X-ENDLIST\n".toByteArray()

    @Test
    fun downloadButtonImportsAPlaylistSetAndPlaysItFromTheLocalFiles() {
        openApp("a-ultima-estacao")
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("detail").fetchSemanticsNodes().isNotEmpty() }
        // The download button can lie below the fold, so the detail list is scrolled to it first.
        compose.onNodeWithTag("detail").performScrollToNode(hasText("Baixar"))
        compose.onNodeWithText("Baixar").performClick()
        val downloads = started(OfflineDownloadsActivity::class.java)
        // The downloads page is loaded with the title's type and id in its query.
        assertEquals(repo.site + "offline/?app=1&native=3&type=feature&id=t-estacao", shadowOf(webOf(downloads)).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(repo.site).contains("drataro_session="))
        val page = bridge(downloads)
        // begin opens the download named by id imp-1.
        assertEquals("ok", page.send("begin"))
        assertEquals("ok", page.append("f0.m3u8", 0, playlist))
        // A segment and a bumper as the site serves them; the segment comes in two chunks.
        val segment = URL(repo.site + "estacaofilme/0.ts").readBytes()
        assertEquals("ok", page.append("f1.bin", 0, segment.copyOf(100)))
        // The second chunk's offset, 100, equals the first chunk's length, so the file grows
        // without a gap.
        assertEquals("ok", page.append("f1.bin", 100, segment.copyOfRange(100, segment.size)))
        assertEquals("ok", page.append("bumper.mp4", 0, URL(repo.site + "api/player-bumper/3f6c1a2e-8d4b-4c1e-9a7f-2b5d6e8f0a11.mp4").readBytes()))
        // play names the bumper as well as the entry.
        assertEquals("ok", page.send("play", *play("bumper" to "bumper.mp4")))
        val player = started(MuxPlayerActivity::class.java)
        // controller is private to the activity and is read by reflection.
        val controller = MuxPlayerActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(player) as PlaybackController
        // Downloaded files sit under filesDir/offline-playback/<id>.
        val files = File(app.filesDir, "offline-playback/imp-1")
        // The player's items are the bumper first, then the entry playlist, both local files of
        // this download.
        assertEquals(listOf("bumper.mp4", "f0.m3u8"), (0 until controller.player.mediaItemCount).map {
            File(controller.player.getMediaItemAt(it).localConfiguration!!.uri.path!!).relativeTo(files).path })
        assertEquals(null, controller.error)
        // The same download once expired is refused by the player.
        val request = controller.request
        // copy keeps every field of the request but sets expiresAt to 1, long past.
        val stale = Intent(app, MuxPlayerActivity::class.java).putExtra("playback",
            drataroJson.encodeToString(PlaybackRequest.serializer(), request.copy(offline = request.offline!!.copy(expiresAt = 1))))
        // A separate player activity is built from this intent; the waited-for message comes from
        // it.
        Robolectric.buildActivity(MuxPlayerActivity::class.java, stale).setup()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Este download expirou ou pertence a outra conta.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theBridgeRefusesOutOfOrderChunksForeignFilesAndExpiredOrOtherAccountsRequests() {
        signIn()
        // Built with no intent. The sign-in above gives the account whose subject the messages
        // carry.
        val page = bridge(Robolectric.buildActivity(OfflineDownloadsActivity::class.java).setup().get())
        assertEquals("ok", page.send("begin"))
        // A path-like id is refused.
        assertEquals("error", page.send("begin", "id" to ".."))
        assertEquals("ok", page.append("f0.m3u8", 0, playlist))
        // f1.bin has nothing written yet, so a chunk at offset 4 would leave a gap and is refused.
        assertEquals("error", page.append("f1.bin", 4, ByteArray(4)))
        // f1.bin is not in the set yet, so the playlist names a file outside it.
        assertEquals("error", page.send("play", *play()))
        // From offset 0 the chunk is accepted, which completes the file set the playlist names.
        assertEquals("ok", page.append("f1.bin", 0, ByteArray(4)))
        // All other fields are valid; only the past expiresAt is refused.
        assertEquals("error", page.send("play", *play("expiresAt" to 1L)))
        // A subject for another account than the signed-in one is refused.
        assertEquals("error", page.send("play", *play("subject" to offlineAccountSubject("premium@drataro.test"))))
        // None of the refused plays started the player.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
