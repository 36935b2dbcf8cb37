/*
 * Maps a lazy list index to the content type of that episode.
 */
package com.drataro.streaming

class DetailsScreenEpisodeContentType(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
