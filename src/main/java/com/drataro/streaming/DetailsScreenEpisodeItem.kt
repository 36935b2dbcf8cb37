/*
 * Draws one episode card in a lazy list. The card is clickable only when the episode can be
 * played, and a click starts playback of the queue at that episode.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DetailsScreenEpisodeItem(
    private val items: List<Episode>,
    private val title: Title,
    private val season: Season?,
    private val queue: List<PlaybackItem>,
    private val context: Context,
    private val repo: DrataroRepository
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // All of these must hold: the title is available, the season is non-null and released, and
        // the episode is released, not blocked by its season, and has a video; if any fails, the
        // card still shows but does nothing.
        val playable =
            title.available() && season != null && season.isReleased && episode.isReleased &&
                    !episode.blockedBySeason && episode.video != null
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 7.dp).clickable(enabled = playable) {
                playEpisode(queue, episode, context)
            },
            RoundedCornerShape(15.dp),
            MaterialTheme.colorScheme.surface
        ) {
            // The content gets the same playable flag, queue and context that the click handler
            // uses.
            EpisodeRowContent(repo, title, season, episode, playable, queue, context)()
        }
    }
}
