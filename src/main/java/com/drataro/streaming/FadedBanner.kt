/*
 * A banner image that fades into the screen's background: from fadeStart (a fraction of the
 * height) down to the bottom edge, and with sideFade also from the left edge, for a banner
 * anchored to the right that leaves text on its left. A null url leaves only the background.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
internal fun FadedBanner(url: String?, modifier: Modifier, alignment: Alignment, sideFade: Boolean, fadeStart: Float) {
    val background = LocalDrataroAppearance.current.base
    Box(modifier) {
        AsyncImage(
            url,
            null,
            Modifier.matchParentSize(),
            alignment = alignment,
            contentScale = if (sideFade) ContentScale.FillHeight else ContentScale.Crop,
        )
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(0f to Color.Transparent, fadeStart to Color.Transparent, 1f to background),
            ),
        )
        if (sideFade) {
            Box(
                Modifier.matchParentSize().background(
                    Brush.horizontalGradient(0f to background, .35f to background, .65f to Color.Transparent),
                ),
            )
        }
    }
}
