/*
 * A centred grey notice that fills the width, for screens or lists with nothing to show.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ScreenMessage(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 32.dp),
        color = Color.LightGray,
        textAlign = TextAlign.Center,
    )
}
