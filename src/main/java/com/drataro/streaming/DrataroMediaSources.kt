/*
 * Plays each media item's video together with an optional external audio stream by wrapping the
 * default media source factory. DRM and load-error settings are passed to the delegate. When
 * externalAudio is set, createMediaSource builds a second source for that audio, keeps only its
 * audio tracks, and merges it with the video.
 */
package com.drataro.streaming

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.FilteringMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@OptIn(UnstableApi::class)
internal class DrataroMediaSources(context: Context) : MediaSource.Factory {
    private val delegate = DefaultMediaSourceFactory(context)
    /**
     * This is read on every createMediaSource call, so changing it affects only sources created
     * afterwards.
     */
    var externalAudio: AudioTrack? = null

    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) =
        apply { delegate.setDrmSessionManagerProvider(provider) }

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) =
        apply { delegate.setLoadErrorHandlingPolicy(policy) }

    override fun getSupportedTypes(): IntArray = delegate.supportedTypes

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val video = delegate.createMediaSource(mediaItem)
        // The bumper item plays without the external audio track.
        val selected = externalAudio?.takeIf { mediaItem.mediaId != BUMPER_ID }
            ?: return video
        val audioStream = MediaItem.Builder().setUri(DrataroRepository.absolute(selected.url)).apply {
            // The MIME type is set only for audio or mpegurl types, the latter as Media3's HLS type;
            // otherwise the delegate infers the format from the URI.
            selected.mimeType?.takeIf { it.startsWith("audio/") || it.contains("mpegurl") }?.let { setMimeType(if (it.contains("mpegurl")) MimeTypes.APPLICATION_M3U8 else it) }
        }.build()
        // Keeping only audio tracks stops the external stream from adding video or text tracks
        // beside the main item's.
        val audio = FilteringMediaSource(delegate.createMediaSource(audioStream), C.TRACK_TYPE_AUDIO)
        // The true flag makes the merge adjust period time offsets between the two sources.
        return MergingMediaSource(true, video, audio)
    }
}
