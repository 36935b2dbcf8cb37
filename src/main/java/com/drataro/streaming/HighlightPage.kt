/*
 * Renders one highlight carousel page as a Hero. It picks the title by page index and marks it
 * saved or continuing when its slug is in the shared sets. Its toggleSaved action launches
 * saveTitleList (the save button) on the given scope with the repository, reporting into the
 * message state.
 */
package com.drataro.streaming

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HighlightPage(
    private val highlights: List<Title>,
    private val keys: List<String>,
    private val tablet: Boolean,
    private val scope: CoroutineScope,
    private val repo: DrataroRepository,
    private val saved: State<Set<String>>,
    private val continueTitles: MutableState<Set<String>>,
    private val open: (Title) -> Unit,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Pages wrap around, so with 5 keys page 12 shows highlights[2]; keys must be non-empty or
        // the modulo throws.
        val title = highlights[page % keys.size]
        val isSaved = saved.value.contains(title.slug)
        val isContinuing = continueTitles.value.contains(title.slug)
        val onOpen: () -> Unit = { open(title) }
        val onToggleSaved: () -> Unit = { scope.launch { saveTitleList(repo, title) { message.value = it } } }
        Hero(
            title = title,
            tablet = tablet,
            saved = isSaved,
            continuing = isContinuing,
            open = onOpen,
            toggleSaved = onToggleSaved,
        )
    }
}
