/*
 * Runs the profile sync steps in a fixed order, and caps the release notification check with a
 * timeout.
 */
package com.drataro.streaming

import kotlinx.coroutines.withTimeoutOrNull

object DrataroRepository {

    /**
     * Each step is awaited in turn, so a later step starts only after the earlier one returns.
     */
    suspend fun selectViewerProfile() {
        syncViewerList()
        syncProgress()
        resolveContinueTitles()
    }

    suspend fun syncReleaseDelivery() {
        // Gives up silently if the release check takes longer than two minutes.
        withTimeoutOrNull(120_000) {
            checkReleaseNotifications()
        }
    }
}
