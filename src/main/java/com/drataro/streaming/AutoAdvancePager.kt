/*
 * When looping, advances the pager one page every 6.5 s with a 580 ms animation until cancelled,
 * skipping ticks during scrolling.
 */
package com.drataro.streaming

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.autoAdvancePager(
    looping: Boolean,
    pager: PagerState,
    startOfCycle: Int,
    keys: List<String>,
) {
    if (!looping) return
    while (isActive) {
        delay(6500)
        if (!pager.isScrollInProgress) {
            val page = pager.currentPage
            // On the last page, jump back to the equivalent page of the start cycle
            if (page == pager.pageCount - 1) {
                // With 3 keys, start 3, page 8 of 9: snaps to 5, same key, then animates to 6.
                pager.scrollToPage(startOfCycle + (page % keys.size), 0f)
            }
            pager.animateScrollToPage(
                pager.currentPage + 1,
                0f,
                animationSpec = tween(580),
            )
        }
    }
}
