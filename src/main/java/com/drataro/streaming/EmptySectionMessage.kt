/*
 * Shows a gray notice in an empty lazy list section, with wording chosen by the shared section
 * state.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class EmptySectionMessage(
    private val selectedSection: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Only "trailers" gets the trailer message; any other value falls back to extras. Reading
        // the state here recomposes the text when it changes.
        Text(
            if (selectedSection.value == "trailers") "Nenhum trailer disponível." else "Nenhum extra disponível.",
            modifier = Modifier.padding(20.dp),
            color = Color.LightGray
        )
    }

}
