/*
 * Playback: MuxPlayerActivity started with the intent the details screen sends, against the
 * stub server. ExoPlayer runs on Robolectric's clock, which these tests move on; the stub's streams
 * carry no pictures or sound (their H.264 variants hold only parameter sets), so what is checked is
 * the playlist, positions, track selection and what the server records.
 */
package com.drataro.streaming

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @get:Rule(order = 0)
    val backend = FreshBackend()

    /**
     * An empty rule launches no activity of its own: each test starts MuxPlayerActivity through
     * play, and the rule then finds that activity's composed content.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val repo = DrataroRepository
    private val premium = "premium@drataro.test"
    private lateinit var scenario: ActivityScenario<MuxPlayerActivity>
    private lateinit var player: Player
    /**
     * Fetched on first use, after FreshBackend has reset the repository. The tests' own comments
     * show index 0 as E01, 1 as E02 and 2 as S2 E01.
     */
    private val queue by lazy { runBlocking { repo.detail("o-farol") }.queue() }

    /**
     * Every test calls play before anything can fail on the scenario, so the lateinit scenario is
     * set by the time this runs.
     */
    @After
    fun close() = scenario.close()

    /** Starts the player on o-farol's queue at [index] with the intent the details screen's play button sends. */
    private fun play(index: Int) {
        // This plain activity acts as the details screen. Robolectric records its startActivity
        // call without running it, and nextStartedActivity hands that exact intent to
        // ActivityScenario.
        val details = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        openPlayback(details, queue, index)
        scenario = ActivityScenario.launch(shadowOf(details).nextStartedActivity)
        // Searches the view tree depth first and returns the first PlayerView found, or null when
        // there is none.
        fun View.playerView(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }
        // The tests that add analytics listeners cast this player as a ForwardingPlayer that wraps
        // an ExoPlayer.
        scenario.onActivity { player = it.window.decorView.playerView()!!.player!! }
    }

    /** Lets the clock run (the player plays on it) until [done]. */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); done() }
    /**
     * Gives one URI path per playlist entry, so a bumper followed by an episode gives two paths.
     */
    private fun items() = List(player.mediaItemCount) { player.getMediaItemAt(it).localConfiguration!!.uri.path }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Leaves with the back button; Robolectric leaves it to the test to destroy the finishing activity, as the system does. */
    private fun leave() {
        // Pressing back must finish the player; Robolectric leaves the destroy step to the test,
        // so the next line moves the scenario on.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        scenario.moveToState(Lifecycle.State.DESTROYED)
    }

    /** Taps the control [description], showing the controls first when they have hidden. */
    private fun control(description: String) {
        // The controls hide themselves after a while; a tap on the root shows them again before
        // the control is looked up.
        if (compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty()) compose.onRoot().performTouchInput { click() }
        compose.onNodeWithContentDescription(description).performClick()
    }
    /**
     * Opens the settings menu, then taps each given text in turn, for example "Qualidade" and then
     * "360p".
     */
    private fun settings(vararg rows: String) { control("Configurações"); rows.forEach { compose.onNodeWithText(it).performClick() } }

    @Test
    fun resumesAtTheSavedPositionWithoutBumper() {
        runBlocking { repo.login("google:$premium") } // the server holds 300 s of E01 for this viewer
        play(0)
        until { player.playbackState == Player.STATE_READY }
        assertEquals(listOf("/farol101.m3u8"), items())
        // The clock moves in 250 ms steps, so the position can be a little past the saved 300 s
        // once the player is ready.
        assertTrue(player.currentPosition in 300_000L..305_000L)
    }

    @Test
    fun bumperPrecedesAnEpisodeWithoutProgressAndSkipIntroSeeksPastTheIntro() {
        play(1)
        // E02 has no saved progress, so the bumper comes first and playback starts on it, at index
        // 0.
        assertEquals(listOf(queue[1].playerBumperUrl, "/farol102.m3u8"), items())
        assertEquals(0, player.currentMediaItemIndex)
        until { shown("Pular abertura") } // the episode plays after the bumper, inside its 0–30 s intro
        assertEquals(1, player.currentMediaItemIndex)
        compose.onNodeWithText("Pular abertura").performClick()
        // Skipping lands at the end of the 30 s intro; the extra second absorbs the clock steps.
        assertTrue(player.currentPosition in 30_000L..31_000L)
    }

    @Test
    fun nextEpisodeAndTheEpisodeListLoadTheChosenEpisode() {
        // 1,301,000 ms watched of 1,320,000 ms leaves 19,000 ms, close enough to the end for the
        // next-episode button to appear.
        runBlocking { repo.saveProgress(queue[0], 1_301_000, 1_320_000) } // 19 s left of E01
        play(0)
        until { shown("Próximo episódio") }
        compose.onNodeWithText("Próximo episódio").performClick()
        until { shown("E02: Tempestade") }
        assertEquals(listOf(queue[1].playerBumperUrl, "/farol102.m3u8"), items())
        control("Lista de episódios")
        compose.onNodeWithText("E01: A Chegada").performClick()
        // Choosing E01 replaces the playlist, so its last entry becomes E01's stream.
        until { items().last() == "/farol101.m3u8" }
    }

    @Test
    fun captionsDubbedAudioAndSpeedChangeThePlayersSelection() {
        play(0)
        val loaded = mutableListOf<String>()
        ((player as ForwardingPlayer).wrappedPlayer as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(time: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) { loaded += info.uri.path.orEmpty() }
        })
        // Index 1 is the episode after the bumper, since E01 here has no saved progress.
        until { player.currentMediaItemIndex == 1 && player.playbackState == Player.STATE_READY }
        settings("Legendas", "English")
        until { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && it.getTrackFormat(0).label == "English" } }
        settings("Áudio", "English")
        // The English dub loads as a separate playlist, so the test waits both for that load and
        // for the player to become ready again.
        until { "/api/audio/farol101/en.m3u8" in loaded && player.playbackState == Player.STATE_READY }
        assertTrue(C.TRACK_TYPE_AUDIO in player.trackSelectionParameters.disabledTrackTypes) // the stream's own audio is off
        // The chosen audio is also stored in the repository as the viewer's preference.
        assertEquals("en", repo.preferredAudio())
        assertTrue(C.TRACK_TYPE_TEXT !in player.trackSelectionParameters.disabledTrackTypes)
        settings("Velocidade", "1.5x")
        assertEquals(1.5f, player.playbackParameters.speed)
    }

    @Test
    fun aChosenQualityPinsItsVideoTrackAndPictureInPictureHidesTheControls() {
        // Robolectric has no decoders: one for H.264 lets the player offer the stream's variants.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("drataro.test.avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel4 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // MediaCodecUtil caches the decoders it finds, so clearing the cache lets the player see
        // the H.264 decoder added just above.
        MediaCodecUtil.clearDecoderInfoCache()
        play(0)
        until { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO } }
        settings("Qualidade", "360p")
        // The quality choice must leave exactly one override, holding exactly one track.
        val override = player.trackSelectionParameters.overrides.values.single()
        assertEquals(360, override.mediaTrackGroup.getFormat(override.trackIndices.single()).height)
        // The cache is static; clearing it again keeps this test's added decoder out of the tests
        // that run later.
        MediaCodecUtil.clearDecoderInfoCache()

        settings("Picture-in-Picture")
        // Entering picture-in-picture alone does not hide the controls; they go only after the
        // mode change is reported.
        assertTrue(compose.onAllNodesWithContentDescription("Configurações").fetchSemanticsNodes().isNotEmpty())
        scenario.onActivity { assertTrue(it.isInPictureInPictureMode); it.onPictureInPictureModeChanged(true, it.resources.configuration) } // as the system reports it
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("Configurações").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFailingNativeFileFallsBackToTheMuxStream() {
        // With the streams down, every source of the episode fails to load.
        backend.server.streamsDown(true)
        play(2) // S2 E01 has a native file beside its Mux stream
        val failed = mutableListOf<String>()
        ((player as ForwardingPlayer).wrappedPlayer as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(time: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData, error: java.io.IOException, cancelled: Boolean) { failed += info.uri.path.orEmpty() }
        })
        until { shown("Tentar novamente") }
        // distinct drops repeated attempts and the filter keeps only this episode's paths: the
        // native file fails first, then the Mux stream it fell back to.
        assertEquals(listOf("/farol201.mp4", "/farol201.m3u8"), failed.distinct().filter { it.startsWith("/farol201") })
        assertEquals(listOf("/farol201.m3u8"), items())
    }

    @Test
    fun leavingSavesProgressOnTheServer() {
        runBlocking { repo.login("google:$premium") }
        play(0)
        until { player.playbackState == Player.STATE_READY && player.currentPosition > 302_000 }
        leave()
        // Read after leaving: the player is paused where it stopped, so this is the position that
        // should have been saved.
        val left = player.currentPosition // paused where it stopped
        // The server keeps seconds, so the position in milliseconds is divided by 1000.0 before
        // comparing.
        until { backend.server.savedPosition(premium, "mux:farol101") == left / 1000.0 }
    }

    @Test
    fun engagementSessionStartsAndBeatsArePosted() {
        play(0)
        until { backend.server.engagement("mux:farol101").isNotEmpty() }
        until { backend.server.engagement("mux:farol101").single().first == 1 } // a beat a minute while watching
        val first = backend.server.engagement("mux:farol101").single().second
        leave()
        // Leaving posts a second beat, and its value must not be lower than the value from the
        // first beat.
        until { backend.server.engagement("mux:farol101").single().let { it.first == 2 && it.second >= first } }
    }

    @Test
    fun playerErrorsFallBackThenShowTheErrorWithRetry() {
        // The preference is set before play, so the queue starts E01 with the English dub.
        repo.preferAudio("en") // E01 starts with its English dub
        backend.server.streamsDown(true)
        play(0)
        // The bumper is skipped, then the dub dropped; with no other source left the error shows.
        until { shown("Tentar novamente") }
        assertEquals(listOf("/farol101.m3u8"), items())
        assertTrue(shown("Não foi possível carregar o vídeo. Verifique sua conexão e tente novamente."))
        assertFalse(shown("Áudio original"))
        // Once the dub is dropped, the stream's own audio must no longer be disabled.
        assertTrue(C.TRACK_TYPE_AUDIO !in player.trackSelectionParameters.disabledTrackTypes)
        backend.server.streamsDown(false)
        compose.onNodeWithText("Tentar novamente").performClick()
        // Once the streams are back, a retry must reach the ready state and the retry button must
        // disappear.
        until { player.playbackState == Player.STATE_READY && !shown("Tentar novamente") }
    }
}
