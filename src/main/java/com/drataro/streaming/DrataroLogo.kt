/*
 * The app's wordmark: the name "Drataro" in the current appearance's accent colour, set at the start
 * of the space it is given.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun DrataroLogo(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        Text(
            "Drataro",
            color = LocalDrataroAppearance.current.accent,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}
