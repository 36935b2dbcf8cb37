/*
 * Draws one row of a title grid inside a lazy list, where each list index picks a row of titles.
 * It lays those titles out as equal-width covers, and tapping a cover hands its title to
 * openTitle.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DetailsScreenRowItem(
    private val items: List<List<Title>>,
    private val columns: Int,
    private val openTitle: (Title) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry of items is a whole row, so the lazy list index counts rows, not titles.
        val rowItems = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 7.dp),
            Arrangement.spacedBy(14.dp),
            Alignment.Top
        ) {
            for (item in rowItems) {
                Cover(item, Modifier.weight(1f), {
                    openTitle(item)
                })
            }
            // Fill a short last row so every cover keeps the same width
            repeat(columns - rowItems.size) {
                // With columns 3 and two titles, one spacer of weight 1 gives each cover a third
                // of the width; a negative count adds nothing.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
