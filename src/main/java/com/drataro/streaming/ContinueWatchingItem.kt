/*
 * Builds the "Continuar assistindo" row from resumable progress entries whose slugs are in the
 * continue set, newest first.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ContinueWatchingItem(
    private val open: (Title) -> Unit,
    private val progresses: State<List<WatchProgress>>,
    private val continueTitles: MutableState<Set<String>>,
    private val titles: List<Title>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val list = progresses.value
            .filter { it.resumable() && continueTitles.value.contains(it.titleSlug) }
            .sortedByDescending { it.time() }
            .map { it.titleSlug }
            .distinct()
            .mapNotNull { slug -> titles.firstOrNull { it.slug == slug } }
        CoverRow("Continuar assistindo", list, open = open)
    }
}
