/*
 * Delegates a refresh to the given repository, suspending until it returns.
 */
package com.drataro.streaming

internal suspend fun refreshRepository(repo: DrataroRepository) {
    repo.refresh()
}
