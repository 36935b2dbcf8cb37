/*
 * Maps a lazy list index to the key of that extra video.
 */
package com.drataro.streaming

class DetailsScreenVideoKey(
    private val key: (ExtraVideo) -> Any,
    private val items: List<ExtraVideo>
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
