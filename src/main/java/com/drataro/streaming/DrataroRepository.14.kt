/*
 * Keeps the app's watch-progress list, merges it with the server copy, records new positions
 * locally and then on the server, builds media URLs with ordered fallbacks, and stores the
 * preferred audio language. Progress lives in the progresses state flow, capped at 100 entries
 * with the newest first. Every lateinit field must be assigned before any method runs, or Kotlin
 * throws UninitializedPropertyAccessException. Async work captures authGeneration and
 * viewerGeneration at its start and drops its result if either has changed by the time it
 * finishes.
 */
package com.drataro.streaming

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object DrataroRepository {
    private lateinit var context: Application
    private lateinit var api: String
    private lateinit var site: String
    private lateinit var client: HttpClient
    private lateinit var session: MutableStateFlow<Session>
    lateinit var progresses: MutableStateFlow<List<WatchProgress>>
        private set
    private lateinit var scope: CoroutineScope
    /**
     * Compared against snapshots taken before suspending work, so results from an earlier sign-in
     * or viewer are discarded.
     */
    private var viewerGeneration = 0
    private var authGeneration = 0

    private suspend fun syncProgress() {
        val generation = authGeneration
        val viewer = viewerGeneration
        // Network or parse failures are swallowed and leave local progress unchanged.
        runCatching {
            val response = client.get(savedPath("watch-progress?limit=100")) {
                auth()
            }.body<ProgressResponse>()
            // runCatching is inline, so this return leaves syncProgress itself, without persisting
            // anything.
            if (generation != authGeneration || viewer != viewerGeneration) return
            val current = progresses.value.associateBy(WatchProgress::videoKey).toMutableMap()
            // A remote entry replaces the local one unless the local entry is newer.
            response.progresses.forEach { remote ->
                val local = current[remote.videoKey]
                // Ties go to the remote entry: with both times at 10, the remote copy replaces the
                // local one.
                if (local == null || local.time() <= remote.time()) {
                    current[remote.videoKey] = remote.copy(
                        titleSlug = remote.titleSlug.ifBlank { local?.titleSlug.orEmpty() },
                    )
                }
            }
            // Sorting by updatedMillis and taking 100 keeps the same cap that saveProgress
            // applies.
            progresses.value = current.values.sortedByDescending(WatchProgress::updatedMillis).take(100)
            persistProgress()
        }
    }

    suspend fun saveProgress(item: PlaybackItem, positionMs: Long, durationMs: Long, completed: Boolean = false) {
        // Short or unknown playback is ignored: positionMs 2_500 or durationMs 0 saves nothing.
        if (!item.tracksProgress() || positionMs < 3_000 || durationMs <= 0) return
        // Milliseconds become fractional seconds, so 90_500 ms is stored as 90.5.
        val saved = WatchProgress(item.videoKey(), positionMs / 1000.0, durationMs / 1000.0, item.titleSlug, System.currentTimeMillis(), completed = completed)
        // The new entry goes to the front and replaces any older entry with the same videoKey,
        // which keeps keys unique.
        progresses.value = (listOf(saved) + progresses.value.filterNot { it.videoKey == saved.videoKey }).take(100)
        persistProgress()
        // The local save always happens, but the server write happens only when signed in, and its
        // failure is ignored.
        if (!session.value.authenticated) return
        runCatching {
            client.put(savedPath("watch-progress")) {
                auth()
                viewerWrite()
                contentType(ContentType.Application.Json)
                setBody(ProgressWrite(saved.videoKey, saved.positionSeconds, saved.durationSeconds, saved.titleSlug, saved.completed))
            }
        }
    }

    /**
     * Generations are captured at call time, so a save queued before a sign-out or viewer switch
     * never runs.
     */
    fun saveProgressAsync(item: PlaybackItem, position: Long, duration: Long, completed: Boolean = false) {
        val generation = authGeneration
        val viewer = viewerGeneration
        scope.launch {
            if (generation == authGeneration && viewer == viewerGeneration) saveProgress(item, position, duration, completed)
        }
    }

    /**
     * Returns null for items that don't track progress and for entries that are not resumable.
     */
    fun progressFor(item: PlaybackItem): WatchProgress? =
        progresses.value.firstOrNull { item.tracksProgress() && it.videoKey == item.videoKey() && it.resumable() }

    /**
     * Each title is scanned concurrently; a failure while scanning one title drops only that title
     * from the result.
     */
    suspend fun continueWatchingTitles(titles: List<Title>, keysBySlug: Map<String, Set<String>>): Set<String> = coroutineScope {
        titles.map { title ->
            async {
                runCatching {
                    val detail = fetchTitle(title.slug)
                    val years = detail.episodes_by_season?.keys.orEmpty()
                    val scans = buildList {
                        detail.movie?.let {
                            add(async {
                                // The playback response is not used; a movie contributes only its
                                // banner_video_key.
                                fetchMoviePlayback(title.slug, detail)
                                setOfNotNull(detail.banner_video_key)
                            })
                        }
                        years.forEach { year ->
                            add(async {
                                fetchShowSeason(title.slug, year).episodes.mapNotNull(Episode::video_key).toSet()
                            })
                        }
                    }.awaitAll()
                    val keys = scans.flatten().toSet()
                    // If keysBySlug["x"] is {"a"} and the scans found {"a","b"}, "x" is kept; a
                    // slug missing from the map gets an empty set and is never kept.
                    title.slug.takeIf { keys.any(keysBySlug.getOrDefault(title.slug, emptySet())::contains) }
                }.getOrNull()
            }
        }.mapNotNull { it.await() }.toSet()
    }

    /**
     * A storageKey wins and is URL-encoded under api + "media/"; only without one is legacyPath
     * resolved through absolute.
     */
    fun asset(asset: Asset?): String? = asset?.storageKey?.let { api + "media/" + Uri.encode(it) } ?: asset?.legacyPath?.let(::absolute)
    fun media(key: String?): String? = key?.let { api + "media/" + Uri.encode(it) }
    fun absolute(path: String): String = if (path.startsWith("https://")) path else site + path.trimStart('/')
    fun cover(title: Title): String? = asset(title.assets["cover"])
    // Prefers the episode thumbnail, then its legacy path, then the season cover and the title cover.
    fun episodeCover(title: Title, season: Season?, episode: Episode): String? =
        media(episode.thumbnail_key?.takeIf(String::isNotBlank))
            ?: episode.thumbnail_legacy_path?.takeIf(String::isNotBlank)?.let(::absolute)
            ?: asset(season?.assets?.get("cover")) ?: cover(title)
    /**
     * Tablets try "banner" first, phones try "banner_mobile" first; both then fall back to
     * "banner" and the cover.
     */
    fun banner(title: Title, tablet: Boolean): String? =
        asset(title.assets[if (tablet) "banner" else "banner_mobile"]) ?: asset(title.assets["banner"]) ?: cover(title)
    fun logo(title: Title): String? =
        asset(title.assets["logo_page"] ?: title.assets["logo_carousel"] ?: title.assets["logo"])
    // Any season banner wins over the series banners; the season cover and the title cover are the last fallbacks.
    fun detailBanner(title: Title, season: Season?, wide: Boolean): String? {
        // The wide flag only changes which banner key is tried first, at both the season level and
        // the title level.
        val keys = if (wide) listOf("banner", "banner_mobile") else listOf("banner_mobile", "banner")
        keys.firstNotNullOfOrNull { key -> asset(season?.assets?.get(key)) }?.let { return it }
        keys.firstNotNullOfOrNull { key -> asset(title.assets[key]) }?.let { return it }
        return asset(season?.assets?.get("cover")) ?: cover(title)
    }
    /**
     * Unlike the banners, there is no cover fallback, so this returns null when no logo asset
     * exists.
     */
    fun detailLogo(title: Title, season: Season?): String? {
        val keys = listOf("logo_page", "logo_carousel", "logo")
        return keys.firstNotNullOfOrNull { key -> asset(season?.assets?.get(key)) }
            ?: keys.firstNotNullOfOrNull { key -> asset(title.assets[key]) }
    }
    fun carouselLogo(title: Title): String? = asset(title.assets["logo_carousel"]) ?: logo(title)
    fun collectionCover(collection: Collection): String? = media(collection.coverKey) ?: collection.coverUrl?.let(::absolute)

    /**
     * Returns an empty string when no language has been saved.
     */
    fun preferredAudio(): String = context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE).getString("audio-language", "").orEmpty()
    /**
     * The value is passed through audioLanguage() before storing, so preferredAudio returns that
     * form, not the raw input.
     */
    fun preferAudio(language: String) { context.getSharedPreferences("drataro-player", Context.MODE_PRIVATE).edit { putString("audio-language", language.audioLanguage()) } }

    private fun HttpRequestBuilder.auth() = Unit
}
