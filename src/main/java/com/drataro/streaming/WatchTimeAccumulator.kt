/*
 * Adds up the time really spent watching: between two playing samples, the elapsed clock time
 * counts when the position moved forward, at most by as much as it moved. Pauses, seeks back and
 * gaps over 5 s between samples add nothing.
 */
package com.drataro.streaming

class WatchTimeAccumulator {
    var totalMs = 0L
        private set
    private var lastAt = -1L
    private var lastPosition = 0L

    fun sample(now: Long, positionMs: Long, playing: Boolean) {
        if (playing && lastAt >= 0) {
            val elapsed = now - lastAt
            val advanced = positionMs - lastPosition
            if (elapsed in 1..5_000 && advanced > 0) totalMs += minOf(elapsed, advanced)
        }
        lastAt = if (playing) now else -1L
        lastPosition = positionMs
    }
}
