/*
 * Key function that ignores its item and always returns null.
 */
package com.drataro.streaming

private object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }

}
