package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts payloads with missing keys, and the assets map is
 * read through AssetsSerializer.
 */
@Serializable
data class Title(
    val id: String = "",
    val slug: String = "",
    val title: String = "",
    val type: String = "series",
    val description: String = "",
    val synopsis: String = "",
    val year: Int? = null,
    val status: String = "",
    val visibility: String = "public",
    val isReleased: Boolean = false,
    val singleSeries: Boolean = false,
    val seasonId: String? = null,
    val classification_code: String? = null,
    val classification_label: String? = null,
    val classification_image: String? = null,
    val descriptors: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val availability_text: String? = null,
    val availability_until: String? = null,
    val showAvailabilityBadge: Boolean = true,
    @Serializable(with = AssetsSerializer::class)
    val assets: Map<String, Asset> = emptyMap(),
    val seasons: List<Season> = emptyList(),
    val featureVideo: Video? = null,
    val trailers: List<ExtraVideo> = emptyList(),
    val extras: List<ExtraVideo> = emptyList(),
    val recommendations: List<Title> = emptyList(),
    val playerBumperUrl: String? = null,
) {
    /**
     * Visibility must be exactly "public"; any status other than hidden, draft or deleted passes,
     * including an empty one.
     */
    fun visible(): Boolean = visibility == "public" && status !in setOf("hidden", "draft", "deleted")

    /**
     * Being released is not enough on its own: a hidden or non-public title is never available.
     */
    fun available(): Boolean = visible() && isReleased

    /**
     * Builds the ordered list of items to play, with seasons and episodes sorted by number;
     * non-series titles give at most one item.
     */
    fun queue(): List<PlaybackItem> =
        if (type == "series") {
            seasons.filter { it.isReleased }.sortedBy { it.number }.flatMap { season ->
                // The title's bumper only applies when the title has a single season
                val seasonPreroll = season.playerBumperUrl ?: playerBumperUrl.takeIf { seasons.size == 1 }
                // An episode is kept only if it is released, not blocked by its season, and has a
                // non-blank videoId.
                season.episodes
                    .filter { it.isReleased && !it.blockedBySeason && !it.video?.videoId.isNullOrBlank() }
                    .sortedBy { it.number }
                    .map {
                        // The !! cannot fail here, because a null video makes videoId null and the
                        // filter rejects that. Episode 3 is labelled "E03: " plus its title.
                        PlaybackItem(
                            it.id,
                            slug,
                            title,
                            "E${it.number.toString().padStart(2, '0')}: ${it.title}",
                            season.number,
                            it.number,
                            it.video!!,
                            true,
                            playerBumperUrl = seasonPreroll,
                        )
                    }
            }
        } else {
            // The feature video is used only when the title is available and the video has a
            // non-blank videoId.
            val video = featureVideo?.takeIf { available() && !it.videoId.isNullOrBlank() }
            // A blank id falls back to the slug, and season and episode are both 0.
            if (video == null) emptyList() else listOf(PlaybackItem(id.ifBlank { slug }, slug, title, title, 0, 0, video, playerBumperUrl = playerBumperUrl))
        }
}
