/*
 * Button content for an extra video: a play icon, then a label joining the kind and the extra's
 * title with a middle dot.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ExtraButtonContent(
    private val kind: String,
    private val extra: ExtraVideo
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // There is no content description, so the label alone describes the button.
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Text("$kind · ${extra.title}")
    }

}
