/*
 * Polls the repository every 30 seconds, running refresh and then resolveContinueTitles, until the
 * given scope stops being active.
 */
package com.drataro.streaming

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class DrataroRefreshLoop(
    private val repo: DrataroRepository,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            repo.refresh()
            repo.resolveContinueTitles()
            // Cancelling the scope ends the loop here, because delay is cancellable. An exception
            // from either repo call also ends it, since nothing catches them.
            delay(30_000)
        }
    }
}
