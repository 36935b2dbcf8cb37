/*
 * Lays out the top of the catalog: the header, then a search field only while tab holds 4, then an
 * empty-state message when entries is empty. The search field reads and writes the shared query
 * state, so whatever observes query sees each keystroke. The tab value also picks the message
 * wording. The entries themselves are never drawn here.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class CatalogContent(
    private val header: @Composable () -> Unit,
    private val entries: List<Title>,
    private val tab: MutableIntState,
    private val query: MutableState<String>,
) {
    @Composable
    fun content() {
        header()
        if (tab.intValue == 4) {
            // Delegating to query makes the field's onValueChange write query.value, and reading
            // text makes this composable recompose when query changes.
            var text by query
            OutlinedTextField(
                text,
                { text = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp).testTag("catalog-search-input"),
                label = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
        }
        // For example, empty entries with tab 5 show "Sua lista está vazia.", while with tab 4 the
        // generic message appears below the search field.
        if (entries.isEmpty()) ScreenMessage(if (tab.intValue == 5) "Sua lista está vazia." else "Nenhum conteúdo encontrado.")
    }
}
