/*
 * Renders one lazy-list row of covers from titles whose type is "movie" and whose available()
 * returns true, forwarding open.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MovieCoversItem(
    private val titles: List<Title>,
    private val open: (Title) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // The filter runs again on every recomposition, because its result is not remembered.
            CoverRow("Filmes", titles.filter { it.type == "movie" && it.available() }, open = open)
        }
    }
}
