/*
 * Looks up the item at an index and returns its content type.
 */
package com.drataro.streaming

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
