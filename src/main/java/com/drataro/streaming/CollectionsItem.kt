/*
 * Shows the catalog's collections in a row; choosing one writes it into the shared collection
 * state, so anything reading that state sees the choice.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CollectionsItem(
    private val state: State<CatalogState>,
    private val collection: MutableState<Collection>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val collections = state.value.collections
        CollectionsRow(collections, { collection.value = it })
    }
}
