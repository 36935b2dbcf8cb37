/*
 * Animates an endlessly repeating pager forward to an item, first jumping without animation to an
 * earlier cycle when too few pages remain.
 */
package com.drataro.streaming

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollCarousel(pager: PagerState, index: Int, keys: List<String>, startOfCycle: Int) {
    val size = keys.size
    val current = pager.currentPage
    // Forward distance within one cycle: size 5, current page 13, index 1 gives ((1 - 3) + 5) % 5
    // = 3.
    val delta = ((index - (current % size)) + size) % size
    // Jump back to the start of a cycle when moving forward would run past the last page
    if (delta > pager.pageCount - 1 - current) {
        pager.scrollToPage(startOfCycle + current % size)
    }
    pager.animateScrollToPage(pager.currentPage + delta, animationSpec = tween(580))
}
