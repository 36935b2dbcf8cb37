/*
 * Maps a lazy list index to the key of that episode.
 */
package com.drataro.streaming

class DetailsScreenEpisodeKey(
    private val key: (Episode) -> Any,
    private val items: List<Episode>
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
