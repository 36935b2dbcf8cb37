/*
 * Plays the queue from the given episode: the episode's place in the queue is found by its id. An
 * episode the queue does not hold (not released, blocked or without video) starts nothing.
 */
package com.drataro.streaming

import android.content.Context

internal fun playEpisode(queue: List<PlaybackItem>, episode: Episode, context: Context) {
    val index = queue.indexOfFirst { it.id == episode.id }
    if (index >= 0) openPlayback(context, queue, index)
}
