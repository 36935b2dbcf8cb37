/*
 * Builds the avatar picker: a title row with a close button, a divider, then one scrolling list.
 * The list holds a profile header, one entry per avatar collection, an optional loading row and an
 * optional error row. The collections, loading flag, error text and attempt counter are state
 * holders owned by the caller, so any change the caller makes to them recomposes the list. The
 * chosen image and close requests go back through onChoose and onClose.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each call to Content reads the current values of the state holders, so the same instance keeps
 * showing the latest data.
 */
private class ProfileAvatarGalleryContent(
    private val profile: ViewerProfile,
    private val selected: String,
    private val onChoose: (AvatarImage) -> Unit,
    private val onClose: () -> Unit,
    private val collections: MutableState<List<AvatarCollection>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val attempt: MutableIntState,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Escolha um avatar",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                TextButton(onClick = onClose) { Text("Fechar") }
            }
            HorizontalDivider()
            // Rows appear in a fixed order: the header first, then the collections, then the
            // loading row, then the error row. This keeps status rows below any content that has
            // already loaded.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item {
                    ProfileAvatarHeader(profile, selected, onChoose)
                }
                // Collections without images are not shown
                val visibleCollections = collections.value.filter { it.images.isNotEmpty() }
                // Keys come from collection ids, so Compose keeps each row's state when the list
                // changes. Two visible collections with the same id would break the list, because
                // LazyColumn needs unique keys.
                items(visibleCollections, key = { it.id }) { collection ->
                    AvatarCollectionItem(collection, selected, onChoose)
                }
                // While loading is true, the loading row follows the collections that have already
                // arrived, so partial results stay visible.
                if (loading.value) {
                    item {
                        LoadingItem()
                    }
                }
                // The error is copied into a local value so that the null check smart-casts it for
                // the item lambda. The lambda may also run after error has changed.
                val currentError = error.value
                if (currentError != null) {
                    item {
                        ErrorItem(currentError, attempt)
                    }
                }
            }
        }
    }
}
