/*
 * Shows the home screen's highlight carousel as one lazy-list item. It takes the catalog's
 * available carousel titles, or the first five available public titles if there are none, and
 * shows them in a horizontal pager. With more than one highlight, the pager loops by using a huge
 * virtual page count and advances on its own. The settled page is written back to the shared
 * activeHighlight, which also picks the starting page, so the selection is kept when the pager is
 * rebuilt. Per-title actions run on the given scope through the repository and report through the
 * shared message state.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Takes all its inputs through the constructor. Of these, activeHighlight, continueTitles and
 * message are written back so the caller can read them.
 */
private class HomeHighlightItem(
    private val activeHighlight: MutableState<String?>,
    private val header: @Composable () -> Unit,
    private val catalogState: State<CatalogState>,
    private val publicTitles: List<Title>,
    private val tablet: Boolean,
    private val scope: CoroutineScope,
    private val repo: DrataroRepository,
    private val saved: State<Set<String>>,
    private val continueTitles: MutableState<Set<String>>,
    private val open: (Title) -> Unit,
    private val message: MutableState<String?>
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope) {
        val context = LocalContext.current
        // Duplicates are dropped by highlightKey after the fallback is chosen, so pages and dots
        // count each highlight once. The fallback is used only when no carousel title is
        // available.
        val guestHighlights = catalogState.value.home.carousel
            .filter { it.available() }.ifEmpty { publicTitles.filter { it.available() }.take(5) }
            .distinctBy(::highlightKey)

        if (guestHighlights.isNotEmpty()) {
            val guestHighlightKeys = guestHighlights.map(::highlightKey)
            // Keying on the key list discards the pager state and both effects whenever the
            // highlights or their order change, so the modulo indices below always match the
            // current list size.
            key(guestHighlightKeys) {
                val repeatPages = guestHighlightKeys.size > 1
                // Start near the middle of the virtual page range so the carousel can loop both ways
                val startPage = if (repeatPages) {
                    (Int.MAX_VALUE / 2) / guestHighlightKeys.size * guestHighlightKeys.size
                } else {
                    0
                }
                // startPage is a multiple of the size, so startPage % size is 0 and adding an
                // index lands on that highlight. For 4 highlights, startPage is 1073741820, and a
                // stored key at index 2 gives page 1073741822. A null or unknown key gives indexOf
                // -1, which is coerced to the first highlight.
                val initialPage =
                    guestHighlightKeys.indexOf(activeHighlight.value).coerceAtLeast(0) + startPage
                val highlightPager = rememberPagerState(initialPage = initialPage) {
                    // A single highlight gets exactly one page, so it can neither loop nor be
                    // swiped.
                    if (repeatPages) Int.MAX_VALUE else 1
                }
                LaunchedEffect(highlightPager, guestHighlightKeys) {
                    // Only settled pages are reported, and distinctUntilChanged skips repeat
                    // values, so activeHighlight changes once per finished swipe rather than
                    // during a drag.
                    snapshotFlow { highlightPager.settledPage % guestHighlightKeys.size }
                        .distinctUntilChanged()
                        .collect { activeHighlight.value = guestHighlightKeys[it] }
                }
                LaunchedEffect(highlightPager, guestHighlightKeys) {
                    if (!repeatPages) return@LaunchedEffect
                    while (isActive) {
                        delay(5_000)
                        // Every five seconds it animates one page forward from currentPage. The
                        // cap keeps the target at the last valid index of the Int.MAX_VALUE page
                        // range.
                        highlightPager.animateScrollToPage(
                            (highlightPager.currentPage + 1).coerceAtMost(Int.MAX_VALUE - 1)
                        )
                    }
                }
                // header() is composed after the pager inside this Box, so it draws on top of the
                // pager, anchored top-start.
                Box(contentAlignment = Alignment.TopStart) {
                    // Page keys combine the virtual page number with the highlight key, so the
                    // same highlight on different pages gets distinct keys. One neighbouring page
                    // stays composed only while looping.
                    HorizontalPager(
                        state = highlightPager,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("home-highlight")
                            .semantics(mergeDescendants = false) {
                                // Tells accessibility services the title of the settled highlight,
                                // not of a page mid-scroll.
                                stateDescription =
                                    guestHighlights[
                                            highlightPager.settledPage % guestHighlightKeys.size
                                        ].title
                            },
                        beyondViewportPageCount = if (repeatPages) 1 else 0,
                        key = { "$it:${guestHighlightKeys[it % guestHighlightKeys.size]}" }
                    ) { page ->
                        val highlight =
                            guestHighlights[page % guestHighlightKeys.size]
                        // Passing empty related, carousel and suggestion lists leaves only the
                        // highlighted title. Each callback captures this page's highlight id, and
                        // a completed preview adds that id to continueTitles once, because it is a
                        // set.
                        Pager(
                            selectedTitle = highlight,
                            related = emptyList(),
                            carousel = emptyList(),
                            suggestions = emptyList(),
                            tablet = tablet,
                            saved = saved,
                            onToggleSaved = { favorite ->
                                scope.launch {
                                    // Errors are caught inside the coroutine, and the exception's
                                    // message becomes the user message. That message may be null,
                                    // which clears it.
                                    runCatching { repo.toggleList(highlight.slug) }
                                        .onSuccess {
                                            // The success text depends on whether the title was
                                            // added to or removed from the list.
                                            message.value = if (favorite) "Se agregó a Mi lista" else "Se quitó de Mi lista"
                                        }
                                        .onFailure { message.value = it.message }
                                }
                            },
                            onSelect = open,
                            onDownload = {
                                scope.launch {
                                    // Only failures are reported; opening the offline downloads
                                    // page on the highlight's first item sets no message.
                                    runCatching { openOfflineDownloads(context, highlight.queue().firstOrNull()) }
                                        .onFailure { message.value = it.message }
                                }
                            },
                            onRemoveDownload = {
                                scope.launch {
                                    // Same failure-only reporting as the download action; removal
                                    // is done on the same offline downloads page.
                                    runCatching { openOfflineDownloads(context, highlight.queue().firstOrNull()) }
                                        .onFailure { message.value = it.message }
                                }
                            },
                            onPreviewCompleted = { continueTitles.value += highlight.id }
                        )
                    }
                    header()
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The active dot follows currentPage rather than settledPage, so it updates
                    // while a scroll is still in progress.
                    guestHighlights.indices.forEach { index ->
                        val active = index == highlightPager.currentPage % guestHighlightKeys.size
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .height(24.dp)
                                .width(if (active) 36.dp else 24.dp)
                                .semantics(mergeDescendants = false) {
                                    contentDescription = guestHighlights[index].title
                                    selected = active
                                }
                                .clickable(
                                    role = Role.Tab
                                ) {
                                    scope.launch {
                                        // Jumps without animation to that highlight's copy in the
                                        // starting cycle, so the pager returns near startPage even
                                        // after long auto-advancing. With one highlight, the
                                        // target is index 0.
                                        highlightPager.scrollToPage(
                                            if (repeatPages) startPage + index else index
                                        )
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The inner pill is 28 dp wide and white when active, or a grey 7 dp
                            // dot otherwise. It sits inside a 36 or 24 dp clickable target.
                            Box(
                                modifier = Modifier
                                    .width(if (active) 28.dp else 7.dp)
                                    .height(7.dp)
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(if (active) Color.White else Color.Gray)
                            )
                        }
                    }
                }
            }
        } else {
            // With no available highlight, only the header is shown.
            header()
        }
    }
}
