/*
 * Turns an item key function into an index-based one over items.
 */
package com.drataro.streaming

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
