/*
 * Maps a lazy list index to the content type of that extra video.
 */
package com.drataro.streaming

class DetailsScreenVideoContentType(
    private val contentType: (ExtraVideo) -> Any?,
    private val items: List<ExtraVideo>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
