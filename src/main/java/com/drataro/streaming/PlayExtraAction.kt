/*
 * Click action that wraps one extra video into a single-item playback queue and opens it.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.runtime.MutableState

private class PlayExtraAction(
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
            titleId = title.slug,
            titleName = title.title,
            episodeTitle = extra.title,
            video = extra.playable(),
            kind = if (selectedSection.value == "trailers") "trailer" else "extra"
        )
        context.openPlayback(listOf(item))
    }

}
