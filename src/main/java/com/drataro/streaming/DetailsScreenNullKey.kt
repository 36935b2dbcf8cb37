/*
 * Key selector returning null for every item, whatever is passed.
 */
package com.drataro.streaming

object DetailsScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
