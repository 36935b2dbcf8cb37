/*
 * Reloads a title's detail and returns its slug only when the fresh copy is available and queues a
 * watched video key.
 */
package com.drataro.streaming

import kotlinx.coroutines.CancellationException

// Returns the slug when the freshly loaded title still queues one of the watched video keys.
internal suspend fun continueWatchingSlug(
    summary: Title,
    keysBySlug: Map<String, Set<String>>,
): String? {
    val title = try {
        DrataroRepository.detail(summary.slug)
    } catch (error: CancellationException) {
        // Rethrown so cancellation reaches the caller's scope; any other load failure yields null
        // instead.
        throw error
    } catch (_: Exception) {
        return null
    }
    val keys = keysBySlug.getValue(summary.slug)
    return title.takeIf {
        it.slug == summary.slug && it.available() && it.queue().any { item -> item.videoKey() in keys }
    }?.slug
}
