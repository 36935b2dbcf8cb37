/*
 * Immutable colour palette with a display label for one visual theme, including gradient and rank
 * colour lists.
 */
package com.drataro.streaming

import androidx.compose.ui.graphics.Color

data class DrataroAppearance(
    val label: String,
    val base: Color,
    val panel: Color,
    val accent: Color,
    val ink: Color,
    val backdrop: List<Color>,
    val rankColors: List<Color>,
)
