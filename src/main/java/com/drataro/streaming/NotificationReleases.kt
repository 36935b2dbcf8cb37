/*
 * Turns a title into a list of notifiable releases: one feature entry for films, or per-episode
 * entries for series.
 */
package com.drataro.streaming

fun Title.notificationReleases(): List<CatalogRelease> {
    if (!available()) return emptyList()
    if (type != "series") return if (queue().isEmpty()) emptyList() else listOf(CatalogRelease("feature", title, false))
    return queue().filter { it.id.isNotBlank() }
        .map { CatalogRelease("episode:${it.id}", "T${it.season} · ${it.label}", true) }
        .let { releases -> val seen = HashSet<String>(); releases.filter { seen.add(it.id) } }
}
