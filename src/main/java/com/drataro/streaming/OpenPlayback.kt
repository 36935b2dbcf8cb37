/*
 * Starts the player on a queue: the queue and the index to begin at go into a PlaybackRequest,
 * which MuxPlayerActivity reads as the JSON string extra "playback".
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent

internal fun openPlayback(context: Context, queue: List<PlaybackItem>, index: Int) {
    val request = PlaybackRequest(queue, index)
    context.startActivity(
        Intent(context, MuxPlayerActivity::class.java)
            .putExtra("playback", drataroJson.encodeToString(PlaybackRequest.serializer(), request)),
    )
}
