/*
 * Accumulates watch time for one video and reports it in numbered beats: sample feeds the
 * accumulator, opens a session once time exists, and flushes about once a minute; finish sends a
 * last beat and stops.
 */
package com.drataro.streaming

import android.os.SystemClock

class PlaybackEngagement(private val videoKey: String) {
    private val time = WatchTimeAccumulator()
    private var token = ""
    /**
     * Total at the moment the token arrived, so time watched before the session is never reported.
     */
    private var baseline = 0L
    private var sequence = 0
    private var sentAt = 0L
    private var starting = false
    private var finished = false
    private var retryAt = 0L

    fun sample(positionMs: Long, playing: Boolean) {
        if (finished) return
        val now = SystemClock.elapsedRealtime()
        time.sample(now, positionMs, playing)
        // Try to open an engagement session at most once every 30 s until a token is obtained.
        if (time.totalMs > 0 && token.isBlank() && !starting && now >= retryAt) {
            starting = true
            retryAt = now + 30_000L
            DrataroRepository.launchEngagement {
                val started = DrataroRepository.beginEngagement(videoKey)
                if (!finished && started != null) {
                    token = started
                    baseline = time.totalMs
                    sequence = 0
                    sentAt = SystemClock.elapsedRealtime()
                }
                // Cleared even when no token came back, so retries resume once retryAt passes.
                starting = false
            }
        }
        // Report accumulated watch time once a minute while a session is open.
        if (token.isNotBlank() && now - sentAt >= 60_000L) flush()
    }

    private fun flush() {
        // Cumulative since the session began, not since the last beat: with baseline 0, totals of
        // 90 s then 150 s send 90000 then 150000.
        val delta = time.totalMs - baseline
        if (token.isBlank() || delta <= 0) return
        sentAt = SystemClock.elapsedRealtime()
        val beat = EngagementBeat(token, ++sequence, delta)
        DrataroRepository.launchEngagement { DrataroRepository.reportEngagement(beat) }
    }

    fun finish() {
        if (finished) return
        flush()
        finished = true
    }
}
