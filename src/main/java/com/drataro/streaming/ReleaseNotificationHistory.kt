/*
 * Remembers in SharedPreferences, per title, which release ids have already been passed to a
 * sender, so each observe call hands on only releases not seen before. retain removes the records
 * of titles no longer tracked.
 */
package com.drataro.streaming

import android.content.SharedPreferences

class ReleaseNotificationHistory(
    private val preferences: SharedPreferences,
) {
    fun observe(title: Title, send: (List<CatalogRelease>) -> Boolean) {
        val key = KEY_PREFIX + title.id
        val releases = title.notificationReleases()
        val sentIds = preferences.getStringSet(key, null)
        val missing = releases.filter { it.id !in (sentIds ?: emptySet()) }
        // The first observation of a title only records its releases without sending them.
        if (sentIds == null || (missing.isNotEmpty() && send(missing))) {
            // This write runs only on a first observation or when send returns true. A failed send
            // leaves the set unchanged, so the same releases are offered again next time.
            // Previously stored ids are kept in the union.
            preferences.edit().putStringSet(key, (sentIds ?: emptySet()) + releases.map { it.id }).apply()
        }
    }

    fun retain(titleIds: Set<String>) {
        val staleKeys = preferences.all.keys
            .filter { key -> key.startsWith(KEY_PREFIX) && key.removePrefix(KEY_PREFIX) !in titleIds }
        if (staleKeys.isNotEmpty()) {
            preferences.edit().apply {
                staleKeys.forEach(::remove)
            }.apply()
        }
    }

    private companion object {
        const val KEY_PREFIX = "release-notification-history:"
    }
}
