/*
 * Draws one episode row: a 16:9 cover from the repository, the numbered title, a short description
 * and, only for playable episodes, a play button. The enabled flag sets the colours and the
 * description text. It also decides, together with the video provider, whether the button appears.
 * The button hands the whole queue and this episode to PlayEpisodeAction.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Implements a composable function type, so an instance can be passed wherever row content is
 * expected; every field is read during composition.
 */
internal class EpisodeRowContent(
    private val repository: DrataroRepository,
    private val title: Title,
    private val season: Season?,
    private val episode: Episode,
    private val enabled: Boolean,
    private val queue: List<PlaybackItem>,
    private val context: Context
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The width is fixed and aspectRatio derives the height, so 126dp × 9/16 ≈ 70.9dp.
            // Crop fills that box, so covers of other shapes are cut rather than letterboxed.
            AsyncImage(
                model = repository.episodeCover(title, season, episode),
                contentDescription = null,
                modifier = Modifier
                    .width(126.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives this column all the width left after the cover, the spacing and any
            // button, so long text wraps instead of pushing the button off.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The number is padded to two digits: 3 gives "E03: …", 12 stays "E12", and
                // three-digit numbers are kept whole. Gray marks a disabled episode.
                Text(
                    "E${episode.number.toString().padStart(2, '0')}: ${episode.title}",
                    color = if (enabled) Color.White else Color.Gray,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2
                )
                // A disabled episode shows the placeholder in place of its description.
                Text(
                    if (enabled) episode.description else "Em breve",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // With ?., an episode without video yields null, which never equals "mux", so it gets
            // no button; any other provider also gets none.
            if (enabled && episode.video?.provider == "mux") {
                // remember is keyed on queue, episode and context, so the click action is rebuilt
                // only when one of them changes.
                IconButton(
                    onClick = remember(queue, episode, context) { PlayEpisodeAction(queue, episode, context) },
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Assistir")
                }
            }
        }
    }

}
