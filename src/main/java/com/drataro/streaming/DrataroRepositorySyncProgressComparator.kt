/*
 * Compares WatchProgress entries by time() so that a sort puts later times first.
 */
package com.drataro.streaming

import kotlin.comparisons.compareValues

// Orders watch progress entries newest first.
class DrataroRepositorySyncProgressComparator<T> : Comparator<WatchProgress> {
    override fun compare(o1: WatchProgress, o2: WatchProgress): Int {
        // The swapped arguments reverse the order, and compareValues then places null times last.
        return compareValues(o2.time(), o1.time())
    }
}
