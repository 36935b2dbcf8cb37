/*
 * Toggles the title's list membership by slug; any failure is reported through onError instead of
 * propagating.
 */
package com.drataro.streaming

internal suspend fun saveTitleList(
    repo: DrataroRepository,
    title: Title,
    onError: (String) -> Unit,
) {
    runCatching { repo.toggleList(title.slug) }
        .onFailure { onError("Não foi possível salvar sua lista.") }
}
