/*
 * Checks each available title that has watched keys, all at once, and collects the slugs whose
 * refreshed detail still queues one.
 */
package com.drataro.streaming

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun continueWatchingTitles(
    titles: List<Title>,
    keysBySlug: Map<String, Set<String>>,
): Set<String> = coroutineScope {
    // The slug filter guarantees that getValue in continueWatchingSlug finds keys.
    titles
        .filter { it.available() && it.slug in keysBySlug }
        .map { summary -> async { continueWatchingSlug(summary, keysBySlug) } }
        .awaitAll()
        .filterNotNull()
        .toSet()
}
