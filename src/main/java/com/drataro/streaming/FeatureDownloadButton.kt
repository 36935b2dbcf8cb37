/*
 * The "Baixar" button of the details screen: it hands its item to onDownload. Without an item
 * there is nothing to download and no button is drawn.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FeatureDownloadButton(item: PlaybackItem?, onDownload: (PlaybackItem) -> Unit) {
    if (item == null) return
    Button(
        { onDownload(item) },
        Modifier.height(48.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SecondaryButton, contentColor = MaterialTheme.colorScheme.onPrimary),
    ) {
        Icon(Icons.Filled.Download, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Baixar")
    }
}
