/*
 * Shows up to ten available trending titles, falling back to the first ten available catalog
 * titles when no trending title is available.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TrendingItem(
    private val open: (Title) -> Unit,
    private val state: State<CatalogState>,
    private val titles: List<Title>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val trending = state.value.home.trending.filter { it.available() }
        val list = trending.ifEmpty { titles.filter { it.available() } }.take(10)
        CoverRow("Em alta", list, continueRow = true, open = open)
    }
}
