/*
 * A titled, horizontally scrolling row of titles; tapping one hands it to open. Ordinary rows show
 * 2:3 covers; a continueRow shows wider 16:9 banner cards with the title below. An empty list
 * draws nothing.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CoverRow(
    label: String,
    titles: List<Title>,
    continueRow: Boolean = false,
    open: (Title) -> Unit,
) {
    if (titles.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(titles) { title ->
                if (continueRow) {
                    CoverCard(title.title, DrataroRepository.banner(title, false), 16f / 9f, Modifier.width(220.dp)) { open(title) }
                } else {
                    Cover(title, Modifier.width(120.dp)) { open(title) }
                }
            }
        }
    }
}
