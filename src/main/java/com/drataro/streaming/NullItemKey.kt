/*
 * Key function that ignores its item and always returns null.
 */
package com.drataro.streaming

private object NullItemKey : (Any?) -> Void? {
    public override operator fun invoke(item: Any?): Void? {
        return null // 只返回 null
    }

}
