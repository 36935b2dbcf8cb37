/*
 * Draws one extra video as a text button in a lazy list. Tapping it plays that video through
 * PlayExtraAction, passing along the title and the shared selected-section state.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DetailsScreenVideoItem(
    private val items: List<ExtraVideo>,
    private val context: Context,
    private val title: Title,
    private val selectedSection: MutableState<String>,
    private val kind: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        TextButton({
            PlayExtraAction(context, video, title, selectedSection)()
        }, Modifier.padding(horizontal = 20.dp)) {
            // The label depends on kind, which stays the same for every row this object draws.
            ExtraButtonContent(kind, video)(this)
        }
    }
}
