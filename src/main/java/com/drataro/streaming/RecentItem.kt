/*
 * Shows available recently added titles; when none are available it lists all available catalog
 * titles in reverse order instead, with no cap on length.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RecentItem(
    private val open: (Title) -> Unit,
    private val state: State<CatalogState>,
    private val titles: List<Title>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val recent = state.value.home.recentlyAdded.filter { it.available() }
        val list = recent.ifEmpty { titles.filter { it.available() }.reversed() }
        CoverRow("Adicionados recentemente", list, open = open)
    }
}
