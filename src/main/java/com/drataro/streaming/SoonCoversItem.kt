/*
 * Renders an "Em breve" cover row from every title whose available() is false, whatever its type.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SoonCoversItem(
    private val titles: List<Title>,
    private val open: (Title) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            // An unavailable movie lands here and never in the movie row, which requires
            // available().
            CoverRow("Em breve", titles.filter { !it.available() }, open = open)
        }
    }
}
