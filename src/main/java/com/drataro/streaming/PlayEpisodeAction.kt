/*
 * Click action that plays the queue from its stored episode.
 */
package com.drataro.streaming

import android.content.Context

internal class PlayEpisodeAction(
    private val queue: List<PlaybackItem>,
    private val episode: Episode,
    private val context: Context
) : (() -> Unit) {
    override operator fun invoke() {
        playEpisode(queue, episode, context)
    }
}
