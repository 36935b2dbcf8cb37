/*
 * Toggles the title's list membership by slug; any failure sets the message instead of
 * propagating.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState

internal suspend fun saveTitleList(
    repo: DrataroRepository,
    title: Title,
    message: MutableState<String>,
) {
    runCatching { repo.toggleList(title.slug) }
        .onFailure { message.value = "Não foi possível salvar sua lista." }
}
