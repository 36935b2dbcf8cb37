/*
 * One page of the home highlight pager: the selected title as a Hero, whose save button asks
 * onToggleSaved for the opposite of its saved state and whose download button runs onDownload,
 * then rows of the related, carousel and suggested titles (an empty list draws no row). Choosing
 * a title hands it to onSelect. The page knows no download state and plays no preview, so
 * onRemoveDownload and onPreviewCompleted are taken but never called.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun Pager(
    selectedTitle: Title,
    related: List<Title>,
    carousel: List<Title>,
    suggestions: List<Title>,
    tablet: Boolean,
    saved: State<Set<String>>,
    onToggleSaved: (Boolean) -> Unit,
    onSelect: (Title) -> Unit,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
    onPreviewCompleted: () -> Unit,
) {
    val isSaved = saved.value.contains(selectedTitle.slug)
    Column {
        Hero(
            title = selectedTitle,
            tablet = tablet,
            saved = isSaved,
            continuing = false,
            open = { onSelect(selectedTitle) },
            toggleSaved = { onToggleSaved(!isSaved) },
            download = onDownload,
        )
        CoverRow("Relacionados", related, open = onSelect)
        CoverRow("Destaques", carousel, open = onSelect)
        CoverRow("Sugestões", suggestions, open = onSelect)
    }
}
