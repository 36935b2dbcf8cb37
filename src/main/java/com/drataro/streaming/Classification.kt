/*
 * The title's age rating: its rating image, or else its code in a badge, then the rating label
 * and the content descriptors joined by middle dots. A title with no rating draws nothing.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun Classification(title: Title) {
    // A blank code counts as absent, the same as a null one, so it never shows as an empty badge.
    val code = title.classification_code?.takeIf(String::isNotBlank)
    val image = title.classification_image?.takeIf(String::isNotBlank)
    // Only a blank label is dropped here; the descriptors are joined as given. For example, label
    // "Livre" with descriptors "Violência" and "Drogas" gives "Livre · Violência · Drogas", while
    // no label and no descriptors leaves the text empty.
    val text = (listOfNotNull(title.classification_label?.takeIf(String::isNotBlank)) + title.descriptors).joinToString(" \u00b7 ")
    // The early return needs all three parts missing; any one of them is enough to draw the row.
    if (code == null && image == null && text.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (image != null) {
            // When both image and code exist, the image wins and the code becomes its content
            // description, falling back to the raw label.
            AsyncImage(DrataroRepository.absolute(image), code ?: title.classification_label, Modifier.size(32.dp))
        } else if (code != null) {
            Surface(shape = RoundedCornerShape(6.dp), color = SecondaryButton) {
                Text(code, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
            }
        }
        // The text sits beside the image or badge; with neither, it is the only child of the row.
        if (text.isNotEmpty()) Text(text, color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
    }
}
