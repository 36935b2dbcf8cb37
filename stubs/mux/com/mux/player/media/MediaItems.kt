/*
 * Stand-in for Mux's Android player helper com.mux.player.media.MediaItems (no registry here
 * serves it): own code with only the member the app calls. It builds a Media3 MediaItem.Builder
 * for a Mux playback id's HLS stream, signed with the playback token when there is one, and with a
 * Widevine licence request signed with the DRM token when there is one. The fixed Mux hosts go
 * through BuildEnv.route, so an overriding site (the stub server) serves them.
 */
package com.mux.player.media

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import com.drataro.streaming.BuildEnv

object MediaItems {
    fun builderFromMuxPlaybackId(playbackId: String, playbackToken: String? = null, drmToken: String? = null): MediaItem.Builder {
        val stream = "https://stream.mux.com/$playbackId.m3u8" + (playbackToken?.takeIf { it.isNotBlank() }?.let { "?token=$it" } ?: "")
        return MediaItem.Builder()
            .setUri(BuildEnv.route(stream))
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .apply {
                drmToken?.takeIf { it.isNotBlank() }?.let { token ->
                    setDrmConfiguration(
                        MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(BuildEnv.route("https://license.mux.com/license/widevine/$playbackId?token=$token"))
                            .build()
                    )
                }
            }
    }
}
