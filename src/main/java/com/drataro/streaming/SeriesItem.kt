/*
 * Lists catalog titles whose type is exactly "series" and that are available, keeping catalog
 * order.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeriesItem(
    private val titles: List<Title>,
    private val open: (Title) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val list = titles.filter { it.type == "series" && it.available() }
        CoverRow("Séries", list, open = open)
    }
}
