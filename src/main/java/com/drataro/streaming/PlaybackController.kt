/*
 * Drives one Mux/Media3 player through the request's list of playback items and exposes its state
 * as Compose state for the UI. `load` picks an item and resolves its saved progress, preferred
 * audio and an optional bumper clip. `prepare` then turns these into a playlist of bumper plus
 * episode and starts it. `refreshOptions` fetches player options afterwards and may rebuild the
 * episode item. The player callbacks keep tracks, timeline, position and the bumper flag in sync,
 * and run the fallbacks: skip a stuck bumper, drop external audio, then leave the native URL for
 * the Mux playback id. The UI is expected to call `tick` periodically and `close` once at the end.
 */
package com.drataro.streaming

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.SeekParameters
import com.mux.player.MuxPlayer
import com.mux.player.media.MediaItems
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Media id given to the bumper item; `onMediaItemTransition` compares against it to learn whether
 * the bumper is the current item.
 */
internal const val BUMPER_ID = "drataro-player-bumper"

/**
 * `String.matches` must match the whole value, so only a relative path of exactly this shape, with
 * a 36-character lowercase hex-and-hyphen name, is accepted before it is made absolute.
 */
internal const val BUMPER_ALLOWED = "/api/player-bumper/[a-f0-9-]{36}\\.mp4"

/**
 * The controller listens to its own player: it is registered in `init` and removed in `close`.
 */
internal class PlaybackController(
    private val context: Context,
    val request: PlaybackRequest
) : Player.Listener {
    /**
     * Kept as a field because `externalAudio` is set on it before every playlist build, so
     * the factory knows the external track when sources are created.
     */
    private val mediaSources = DrataroMediaSources(context)
    val player: MuxPlayer = MuxPlayer.Builder(context)
        .applyExoConfig { exo ->
            exo.setMediaSourceFactory(mediaSources)
            // Exact seeking lands resume points and `episodeStartMs` on the requested millisecond
            // rather than a nearby sync frame.
            exo.setSeekParameters(SeekParameters.EXACT)
            // Playback pauses when audio output becomes noisy, such as headphones being unplugged.
            exo.setHandleAudioBecomingNoisy(true)
            // Seek-back and seek-forward buttons in the player move 10,000 ms.
            exo.setSeekBackIncrementMs(10_000)
            exo.setSeekForwardIncrementMs(10_000)
            // The `true` argument lets the player manage audio focus itself.
            exo.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
        }
        .build()

    /**
     * Stays -1 until `load` accepts an index; `item` is null while it is -1.
     */
    var index by mutableIntStateOf(-1)
    /**
     * Raw position and duration of the current player item, bumper included; the UI-facing values
     * come from `displayPosition` and `displayDuration`.
     */
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var playing by mutableStateOf(false)
    var buffering by mutableStateOf(true)
    var error: String? by mutableStateOf(null)
    var tracks: Tracks by mutableStateOf(Tracks.EMPTY)
    var external: AudioTrack? by mutableStateOf(null)
    /**
     * 0 means no video override, so track selection stays adaptive.
     */
    var qualityHeight by mutableIntStateOf(0)
    var captions by mutableStateOf(false)
    var options: PlaybackOptions by mutableStateOf(PlaybackOptions())
    /**
     * Rebuilt in `onTimelineChanged` from the bumper and episode window durations; used for
     * display positions and seeks.
     */
    private var timeline by mutableStateOf(PlaybackTimeline())
    var showingBumper by mutableStateOf(false)
        private set
    /**
     * Non-null only when this load decided to play a bumper; cleared when the bumper is skipped or
     * another item loads.
     */
    private var bumperMedia: MediaItem? = null
    private var bumperTimeout: Job? = null
    /**
     * Episode resume point, reused when the bumper finishes on its own and the episode must jump
     * there.
     */
    private var episodeStartMs = 0L
    var controls by mutableStateOf(true)
    var interaction by mutableLongStateOf(System.currentTimeMillis())
    var settings: String? by mutableStateOf(null)
    var episodes by mutableStateOf(false)
    var volumeVisible by mutableStateOf(false)
    var volume by mutableFloatStateOf(1f)
    private var engagement: PlaybackEngagement? = null
    /**
     * Reset to true on every load; `onPlayerError` sets it false once to fall back from the native
     * URL to the Mux playback id.
     */
    private var preferNativeSource = true
    /**
     * True from `prepare` until the player reports READY, so `save` and engagement sampling ignore
     * the transient positions of a rebuild.
     */
    private var restoring = false
    private var optionsJob: Job? = null

    var nativeAudioLanguage: String? = null
    var optionsAvailable = false

    /**
     * Main.immediate keeps coroutine work on the player's thread. SupervisorJob stops one failed
     * child from cancelling the others. `close` cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val item: PlaybackItem? get() = request.items.getOrNull(index)

    /**
     * Text tracks start disabled, so captions are off until chosen.
     */
    init {
        player.addListener(this)
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        // Clamps the requested index; with an empty list this yields 0, which `load` rejects,
        // leaving `index` at -1.
        load(request.index.coerceIn(0, (request.items.size - 1).coerceAtLeast(0)))
    }

    fun load(next: Int) {
        if (next !in request.items.indices) return
        // Progress is saved before `index` changes, because `save` writes against the current
        // `item`.
        save()
        engagement?.finish()
        bumperTimeout?.cancel()
        bumperMedia = null
        timeline = PlaybackTimeline()
        position = 0L
        duration = 0L
        index = next
        settings = null
        episodes = false
        volumeVisible = false
        preferNativeSource = true
        // Cancelling is needed because `refreshOptions` returns early while a job is still active,
        // so a pending fetch would otherwise block the new item's fetch.
        optionsJob?.cancel()
        options = PlaybackOptions()
        optionsAvailable = false
        val current = item ?: return
        engagement = if (request.offline == null) PlaybackEngagement(current.videoKey()) else null
        val preferred = DrataroRepository.preferredAudio()
        nativeAudioLanguage = preferred.takeIf { it.isNotBlank() }
        // External audio is preselected only online, and only when a track with a URL has a
        // normalised language equal to the non-blank preferred language.
        external = if (request.offline == null) current.video.externalAudioTracks.firstOrNull {
            it.url.isNotBlank() && audioLanguage(it.languageCode.ifBlank { it.name }) == preferred && preferred.isNotBlank()
        } else null
        qualityHeight = 0
        captions = false
        val progress = DrataroRepository.progressFor(current)
        // Saved or configured seconds become milliseconds, e.g. 93.5 s gives 93500 ms.
        val start = (progress?.positionSeconds ?: current.video.startSeconds).times(1000).toLong()
        // A bumper is offered only when the item has no saved progress.
        bumperMedia = (if (progress == null) bumperUri(current) else null)?.let { uri ->
            MediaItem.Builder().setMediaId(BUMPER_ID).setUri(uri).setMimeType(MimeTypes.VIDEO_MP4).build()
        }
        // A negative start is stored as 0.
        episodeStartMs = start.coerceAtLeast(0L)
        // Starts on the bumper whenever one was resolved.
        prepare(start, true, bumperMedia != null)
        refreshOptions()
    }

    /**
     * Offline, the bumper is the local bumper.mp4, used only when the download is flagged for it,
     * still allowed, and the file exists. Online, the item must have some playable source and its
     * bumper path must match `BUMPER_ALLOWED`.
     */
    private fun bumperUri(current: PlaybackItem): Uri? {
        val offline = request.offline
        if (offline != null) {
            if (!offline.hasBumper || !offlineAllowed(offline)) return null
            return File(offlinePlaybackDirectory(context, offline.directory), "bumper.mp4")
                .takeIf { it.isFile }
                ?.let(Uri::fromFile)
        }
        if (current.video.playbackId() == null && current.video.nativeMediaUrl() == null) return null
        return current.playerBumperUrl
            ?.takeIf { it.matches(Regex(BUMPER_ALLOWED)) }
            ?.let { Uri.parse(DrataroRepository.absolute(it)) }
    }

    /**
     * Used by the bumper timeout and by errors during the bumper; acts only while the playlist
     * still holds bumper and episode.
     */
    private fun skipUnavailableBumper() {
        if (!showingBumper || player.mediaItemCount != 2) return
        bumperTimeout?.cancel()
        bumperMedia = null
        // Seeking to the episode first makes it the current item, so removing index 0 leaves it
        // playing at the resume point as the new index 0.
        player.seekTo(1, episodeStartMs)
        player.removeMediaItem(0)
        // After an error the player is idle and needs a new prepare to continue.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
    }

    /**
     * Online only, one fetch at a time. Results for an item that is no longer current are
     * discarded.
     */
    fun refreshOptions() {
        if (request.offline != null || optionsJob?.isActive == true) return
        val current = item ?: return
        val expectedIndex = index
        optionsJob = scope.launch {
            // A failed fetch is ignored, so `optionsAvailable` stays false and `externalTracks`
            // keeps using the item's own list.
            runCatching { DrataroRepository.playerOptions(current) }
                .onSuccess { fetched ->
                    if (index != expectedIndex || item?.id != current.id) return@onSuccess
                    // Compared before `options` is replaced, to decide whether the episode item
                    // must be rebuilt with new subtitle configurations.
                    val subtitlesChanged = options.subtitleTracks != fetched.subtitleTracks
                    options = fetched
                    optionsAvailable = true
                    val previousExternal = external
                    // The selected external track survives only if the fetched list has the same
                    // id with a non-blank URL.
                    external = external?.let { selected ->
                        fetched.externalAudioTracks.firstOrNull { it.id == selected.id && it.url.isNotBlank() }
                    }
                    val externalChanged = external != previousExternal
                    // Losing the external track also clears the native language, so `applyTracks`
                    // sets no audio override.
                    if (externalChanged && external == null) nativeAudioLanguage = null
                    if (subtitlesChanged || externalChanged) {
                        // During the bumper only the episode is swapped. The new item is inserted
                        // at 1, pushing the old one to 2, which is then removed, so the bumper
                        // keeps playing.
                        if (showingBumper && player.mediaItemCount == 2) {
                            episodeMedia()?.let {
                                mediaSources.externalAudio = external
                                player.addMediaItem(1, it)
                                player.removeMediaItem(2)
                            }
                        } else if (!showingBumper) {
                            // On the episode, the playlist is rebuilt at the current position
                            // without a bumper.
                            prepare(player.currentPosition, player.playWhenReady, false)
                        }
                    }
                    // An open settings page whose content vanished falls back to "home".
                    if (settings == "audio" && !hasAudioMenu()) {
                        settings = "home"
                    }
                    if (settings == "captions" && !hasSubtitleMenu()) {
                        settings = "home"
                    }
                }
        }
    }

    /**
     * Chooses the source in this order: offline HLS file, native URL (while preferred), then Mux
     * playback id with its tokens. Returns null when nothing is playable or the download is no
     * longer allowed. Offline subtitle URLs resolve inside the download directory; online ones are
     * made absolute.
     */
    private fun episodeMedia(): MediaItem? {
        val current = item ?: return null
        val offline = request.offline
        val playbackId = current.video.playbackId()
        val nativeUrl = current.video.nativeMediaUrl().takeIf { preferNativeSource }
        // `&&` binds tighter than `||`: online with neither source, or offline but not allowed.
        if (offline == null && playbackId == null && nativeUrl == null || offline != null && !offlineAllowed(offline)) return null
        val offlineDirectory = offline?.let { offlinePlaybackDirectory(context, it.directory) }
        val builder = when {
            offline != null -> MediaItem.Builder()
                .setUri(Uri.fromFile(File(offlineDirectory, offline.entry)))
                .setMimeType(MimeTypes.APPLICATION_M3U8)
            nativeUrl != null -> MediaItem.Builder().setUri(nativeUrl)
            else -> MediaItems.builderFromMuxPlaybackId(
                requireNotNull(playbackId),
                playbackToken = current.video.playbackToken,
                drmToken = current.video.drmToken
            )
        }
        // Subtitle tracks without a URL are dropped.
        val subtitles = (offline?.subtitles ?: options.subtitleTracks)
            .filter { it.url.isNotBlank() }
            .map { track ->
                MediaItem.SubtitleConfiguration.Builder(
                    offlineDirectory?.let { directory -> Uri.fromFile(File(directory, track.url)) }
                        ?: Uri.parse(DrataroRepository.absolute(track.url))
                )
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(track.languageCode)
                    .setLabel(track.name)
                    .setId(track.id)
                    .build()
            }
        return builder
            .setSubtitleConfigurations(subtitles)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(current.label).build()
            )
            .build()
    }

    /**
     * With no playable episode it sets an error, stops the player and leaves the playlist
     * untouched. Otherwise it sets `restoring` and hands the external track to the source factory
     * before the items are set.
     */
    private fun prepare(start: Long, play: Boolean, startWithBumper: Boolean) {
        val media = episodeMedia()
        if (media == null) {
            error = if (request.offline != null) "Este download expirou ou pertence a outra conta." else "Este vídeo não está disponível."
            buffering = false
            player.stop()
            return
        }
        error = null
        buffering = true
        restoring = true
        mediaSources.externalAudio = external
        showingBumper = bumperMedia != null && startWithBumper
        resetTracksForCurrentItem()
        // Example: a bumper exists and `startWithBumper` is false, so the items are [bumper,
        // episode] and playback starts at index 1 at `start`. When showing the bumper, it starts
        // at index 0 at 0 ms.
        player.setMediaItems(listOfNotNull(bumperMedia, media), if (bumperMedia != null && !startWithBumper) 1 else 0, if (showingBumper) 0L else start.coerceAtLeast(0))
        player.prepare()
        player.playWhenReady = play
        interact()
    }

    /**
     * Called whenever the current item changes role. Native audio is disabled on the episode while
     * an external track is active; `applyTracks` later re-enables audio for the external group.
     * Text is enabled only on the episode with captions on.
     */
    private fun resetTracksForCurrentItem() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !showingBumper && external != null)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, showingBumper || !captions)
            .build()
    }

    /**
     * Rebuilds at the current position and always skips the bumper.
     */
    fun retry() {
        prepare(player.currentPosition, true, false)
    }

    fun interact() {
        controls = true
        interaction = System.currentTimeMillis()
    }

    /**
     * `timeline.seek` turns a display position into an item index and an in-item position; its
     * flag says whether the bumper is still in the playlist.
     */
    fun seekTo(positionMs: Long) {
        if (player.mediaItemCount == 0) return
        val target = timeline.seek(positionMs, bumperMedia != null && player.mediaItemCount == 2)
        player.seekTo(target.first, target.second)
        updatePosition()
        interact()
    }
    fun seekBy(delta: Long) = seekTo(displayPosition + delta)
    /**
     * Episode-relative positions are offset by the intro length.
     */
    fun seekEpisodeTo(position: Long) = seekTo(timeline.introMs + position)
    val displayPosition: Long get() = timeline.position(position, showingBumper)
    val displayDuration: Long get() = timeline.duration

    /**
     * Once options were fetched, their list replaces the item's own list.
     */
    fun externalTracks(): List<AudioTrack> = if (optionsAvailable) options.externalAudioTracks else item?.video?.externalAudioTracks ?: emptyList()
    val originalAudioName: String? get() = options.originalAudioName?.takeIf { it.isNotBlank() } ?: item?.video?.originalAudioName

    /**
     * Does nothing when the same external track is chosen again, or when native audio is chosen
     * while already native with at most one native choice. Every switch rebuilds at the current
     * position and state.
     */
    fun selectAudio(track: AudioTrack?) {
        if (track != null && track == external) return
        if (track == null && external == null && nativeAudioChoices().size <= 1) return
        val position = player.currentPosition
        val play = player.playWhenReady
        external = track
        // Preferred language comes from the track's code, then its name; for native audio it comes
        // from the original audio name.
        val language = track?.languageCode?.ifBlank { track.name }
            ?: originalAudioName.orEmpty()
        DrataroRepository.preferAudio(language)
        nativeAudioLanguage = if (track == null) audioLanguage(language) else null
        prepare(position, play, false)
    }

    /**
     * Leaving an external track needs a rebuild to re-enable native audio. Otherwise a
     * track-selection override suffices and playback is not interrupted.
     */
    fun selectNativeAudio(group: Tracks.Group, track: Int) {
        val language = audioLanguage(group.getTrackFormat(track).language.orEmpty())
        if (external != null) {
            external = null
            nativeAudioLanguage = language
            DrataroRepository.preferAudio(language)
            prepare(player.currentPosition, player.playWhenReady, false)
            return
        }
        nativeAudioLanguage = language
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
            .build()
        DrataroRepository.preferAudio(language)
    }

    fun selectQuality(height: Int) {
        qualityHeight = height
        applyTracks()
        interact()
    }

    /**
     * Builds video and audio overrides from the latest tracks. The result is assigned only when it
     * differs, since each assignment makes the player reselect tracks.
     */
    private fun applyTracks() {
        val trackBuilder = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        // The first video group with a supported track of exactly `qualityHeight` supplies the
        // override; with no match, selection stays adaptive.
        if (qualityHeight > 0) tracks.groups.firstOrNull { group ->
            group.type == C.TRACK_TYPE_VIDEO && (0 until group.length).any { group.getTrackFormat(it).height == qualityHeight && group.isTrackSupported(it) }
        }?.let { group ->
            val override = (0 until group.length).first { group.getTrackFormat(it).height == qualityHeight && group.isTrackSupported(it) }
            trackBuilder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(override)))
        }
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // If no external group has a supported track, all audio is disabled rather than falling
        // back to native audio.
        if (external != null) {
            val externalGroup = audioGroups.firstOrNull { it.isExternalAudioGroup() }
            val selectable = externalGroup?.let { group -> (0 until group.length).firstOrNull { group.isTrackSupported(it) } }
            if (externalGroup != null && selectable != null) {
                trackBuilder
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setOverrideForType(TrackSelectionOverride(externalGroup.mediaTrackGroup, listOf(selectable)))
            } else trackBuilder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        } else {
            val language = nativeAudioLanguage?.takeIf { it.isNotBlank() }
            if (language != null) {
                for (group in audioGroups) {
                    val track = (0 until group.length).firstOrNull {
                        // Both sides are normalised by `audioLanguage`; the first group holding a
                        // match wins, and the loop stops there.
                        audioLanguage(group.getTrackFormat(it).language.orEmpty()) == nativeAudioLanguage
                    }
                    if (track != null) {
                        trackBuilder
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(track)))
                        break
                    }
                }
            }
        }
        val updated = trackBuilder.build()
        if (updated != player.trackSelectionParameters) player.trackSelectionParameters = updated
    }

    // Track groups from the merged external audio source carry the "1:" id prefix.
    private fun Tracks.Group.isExternalAudioGroup() =
        external != null && mediaTrackGroup.id.startsWith("1:")

    /**
     * Tracks are always recorded for the menus, but overrides are applied only on the episode.
     */
    override fun onTracksChanged(tracks: Tracks) {
        this.tracks = tracks
        if (!showingBumper) applyTracks()
    }
    /**
     * Example: a 5,000 ms bumper and a 1,200,000 ms episode give PlaybackTimeline(5000, 1200000).
     * After the bumper is removed there is one window, giving (0, duration). Unknown, negative
     * durations become 0.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        val scratch = Timeline.Window()
        fun duration(index: Int) = if (index < timeline.windowCount) timeline.getWindow(index, scratch).durationMs.coerceAtLeast(0) else 0L
        this.timeline = if (bumperMedia != null && timeline.windowCount == 2) {
            PlaybackTimeline(duration(0), duration(1))
        } else PlaybackTimeline(0L, duration(0))
    }
    /**
     * When moving from the bumper to the episode, per-item track settings and overrides are
     * reapplied. An automatic transition starts the episode at its default position, so it is
     * moved to the resume point.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val nowBumper = mediaItem?.mediaId == BUMPER_ID
        if (showingBumper != nowBumper) {
            showingBumper = nowBumper
            resetTracksForCurrentItem()
            if (!nowBumper) {
                tracks = player.currentTracks
                applyTracks()
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && episodeStartMs > 0) {
                    player.seekTo(episodeStartMs)
                }
            }
        }
        // Positions stay ignored for saving until the player reports READY.
        restoring = player.playbackState != Player.STATE_READY
        updatePosition()
    }
    /**
     * Every pause or stop writes progress.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying; if (!isPlaying) save() }
    override fun onPlaybackStateChanged(state: Int) {
        // Each state change cancels a pending bumper timeout; a new 4,500 ms timeout is started if
        // the bumper is still buffering.
        buffering = state == Player.STATE_BUFFERING; bumperTimeout?.cancel()
        if (showingBumper) {
            // Skip a bumper that keeps buffering.
            if (buffering) {
                bumperTimeout = scope.launch { delay(4_500); skipUnavailableBumper() }
            }
            return
        }
        if (state == Player.STATE_READY) { restoring = false; error = null }
        // The end of the episode is saved as completed. Autoplay continues only when a next
        // episode exists and playback was meant to continue.
        if (state == Player.STATE_ENDED) { save(completed = true); if (hasNext() && player.playWhenReady) {
            val finished = index
            // After yielding, the state is checked again, and `playNext` checks that the index has
            // not changed in the meantime.
            scope.launch { yield(); if (player.playbackState == Player.STATE_ENDED && player.playWhenReady) playNext(finished) }
        } }
    }
    /**
     * Fallback order: skip the bumper, drop external audio, switch the native URL to the playback
     * id, and only then show an error.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (showingBumper) { skipUnavailableBumper(); return }
        if (external != null && request.offline == null) {
            val position = player.currentPosition; val play = player.playWhenReady
            external = null; nativeAudioLanguage = null; prepare(position, play, false); return
        }
        // Applies only when both a native URL and a playback id exist, and at most once per load.
        if (request.offline == null && preferNativeSource && item?.video?.nativeMediaUrl() != null && item?.video?.playbackId() != null) {
            preferNativeSource = false
            prepare(player.currentPosition, player.playWhenReady, false)
            return
        }
        this.error = "Não foi possível carregar o vídeo. Verifique sua conexão e tente novamente."; buffering = false
    }

    /**
     * Requires an unexpired download and a signed-in account whose email matches, ignoring case;
     * no account fails.
     */
    private fun offlineAllowed(offline: OfflinePlayback) = offline.expiresAt > System.currentTimeMillis() && offline.email.equals(DrataroRepository.session.value.account?.email, true)

    /**
     * Meant to be called periodically. It enforces offline expiry during playback; the `error ==
     * null` check stops repeated `stop` calls.
     */
    fun tick() {
        val offline = request.offline
        if (offline != null && !offlineAllowed(offline) && error == null) {
            error = "Este download expirou ou pertence a outra conta."; player.stop()
        }
        updatePosition(); volume = player.volume
        // Engagement counts only real episode playback with a known duration.
        if (!showingBumper) engagement?.sample(position, player.isPlaying && !restoring && duration > 0)
    }
    private fun updatePosition() { position = player.currentPosition.coerceAtLeast(0); duration = player.duration.coerceAtLeast(0) }
    /**
     * By default, progress counts as completed when the player has ended. Nothing is saved during
     * the bumper or a rebuild.
     */
    fun save(completed: Boolean = player.playbackState == Player.STATE_ENDED) {
        if (showingBumper || restoring) return; item?.let { DrataroRepository.saveProgressAsync(it, player.currentPosition, player.duration, completed) }
    }
    /**
     * Progress is saved and engagement finished before the player is released, since both read
     * player state.
     */
    fun close() {
        save(); engagement?.finish(); scope.cancel(); player.removeListener(this); player.release()
    }
    /**
     * Autoplay works only online and only between two consecutive episode items.
     */
    fun hasNext() = request.offline == null && item?.episode == true && request.items.getOrNull(index + 1)?.episode == true
    fun playNext(expectedIndex: Int) { if (index == expectedIndex && hasNext()) load(index + 1) }
    /**
     * Lists supported native audio tracks as group and track pairs and passes their languages to
     * `distinctNativeAudioIndices`. The returned indices are then mapped back onto an identically
     * built pair list, so they line up.
     */
    fun nativeAudioChoices() = distinctNativeAudioIndices(
        tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && !it.isExternalAudioGroup() }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
            .map { (group, index) -> group.getTrackFormat(index).language.orEmpty() }
    ).map { tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && !it.isExternalAudioGroup() }.flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }[it] }
    /**
     * Menu decision uses the languages of the distinct native tracks plus the external track list.
     */
    fun hasAudioMenu() = hasAlternativeAudio(nativeAudioChoices().map { (group, index) -> group.getTrackFormat(index).language.orEmpty() }, externalTracks())
    /**
     * Shown when fetched subtitles exist or the stream itself has a supported text track.
     */
    fun hasSubtitleMenu() = options.subtitleTracks.isNotEmpty() || tracks.groups.any { group ->
        group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any(group::isTrackSupported)
    }
}
