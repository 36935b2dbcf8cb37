/*
 * Shows the save button's text, switching to a progress wording while the shared saving flag is
 * true.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(
    private val saving: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (saving.value) "Salvando…" else "Salvar")
    }
}
