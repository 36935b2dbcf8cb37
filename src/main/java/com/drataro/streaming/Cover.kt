/*
 * One title cover: the 2:3 cover image with the title below it; tapping it calls onClick.
 * CoverCard is its general form, an image at any ratio with a name below it.
 */
package com.drataro.streaming

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Cover only fixes the 2:3 ratio and takes the title's name and cover. At the 120dp width used for
 * ordinary rows, the image is 180dp tall.
 */
@Composable
internal fun Cover(title: Title, modifier: Modifier, onClick: () -> Unit) =
    CoverCard(title.title, DrataroRepository.cover(title), 2f / 3f, modifier, onClick)

@Composable
internal fun CoverCard(name: String, image: String?, ratio: Float, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first and clickable is added after it, so the whole column, both
    // image and name, is the tap target.
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The name doubles as the image's content description. The image takes the full width and
        // its height follows from width divided by ratio. Crop fills that box, cutting any
        // overflow, and the clip then rounds its corners.
        AsyncImage(
            image,
            name,
            Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        // A single ellipsized line keeps every card in a row the same height, however long a name
        // is.
        Text(
            name,
            color = Color.LightGray,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
