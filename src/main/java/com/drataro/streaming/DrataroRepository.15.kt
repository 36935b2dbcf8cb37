/*
 * Defines a repository class whose only member is a private record pairing a Title with a Long.
 */
package com.drataro.streaming

class DrataroRepository {
    // Pairs a cached title with the time it was loaded.
    private data class CachedTitle(val title: Title, val loadedAt: Long)
}
