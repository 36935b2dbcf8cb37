/*
 * snapshotFlow emits only when settledPage changes, so the highlight updates after a swipe
 * settles; suspends until cancelled.
 */
package com.drataro.streaming

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeSettledPage(
    pager: PagerState,
    keys: List<String>,
    activeHighlight: MutableState<String>,
) {
    snapshotFlow { pager.settledPage }.collect(HighlightCollector(keys, activeHighlight))
}
