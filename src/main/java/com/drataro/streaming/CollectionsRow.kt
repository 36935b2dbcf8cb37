/*
 * The "Coleções" row: one card per collection with its cover and name; tapping a card hands that
 * collection to onSelect. No collections draw nothing.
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
internal fun CollectionsRow(collections: List<Collection>, onSelect: (Collection) -> Unit) {
    // Returning here also skips the "Coleções" header, so an empty list leaves no gap in the
    // screen.
    if (collections.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Coleções", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each card is 200dp wide with a 16:9 cover, so the image is 112.5dp tall, wider than
            // the 2:3 title covers. The click hands back the whole Collection, not just its slug,
            // so the caller already has its ordered title slugs.
            items(collections) { collection ->
                CoverCard(collection.name, DrataroRepository.collectionCover(collection), 16f / 9f, Modifier.width(200.dp)) { onSelect(collection) }
            }
        }
    }
}
