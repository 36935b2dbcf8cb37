/*
 * Click action that wraps one extra video into a single-item playback queue and opens it.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PlayExtraAction(
    private val context: Context,
    private val extra: ExtraVideo,
    private val title: Title,
    private val selectedSection: MutableState<String>
) : (() -> Unit) {
    override operator fun invoke() {
        // The kind is read at click time: only the "trailers" section gives "trailer", and every
        // other section gives "extra".
        val item = PlaybackItem(
            id = extra.id,
            titleSlug = title.slug,
            seriesTitle = title.title,
            label = extra.title,
            video = extra.playable(),
            mediaType = if (selectedSection.value == "trailers") "trailer" else "extra"
        )
        openPlayback(context, listOf(item), 0)
    }

}
