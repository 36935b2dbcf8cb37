/*
 * Content of the play button: a play icon, then "Continuar" when the last progress can be resumed
 * and "Assistir" otherwise.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ResumeButtonText(last: WatchProgress?) {
    Icon(Icons.Filled.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(if (last?.resumable() == true) "Continuar" else "Assistir")
}
