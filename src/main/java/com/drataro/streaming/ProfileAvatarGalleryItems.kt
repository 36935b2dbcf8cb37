/*
 * The rows of the avatar gallery list: the profile's default avatar, one row per collection, a
 * loading row and an error row whose button raises the attempt counter so the caller loads again.
 * A chosen avatar goes back through onChoose; the default one has an empty id.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileAvatarHeader(profile: ViewerProfile, selected: String, onChoose: (AvatarImage) -> Unit) {
    val url = profile.defaultAvatarUrl ?: profile.avatarUrl
    AvatarRow("Padrão", {
        item {
            AvatarTile("Avatar padrão", url, selected.isEmpty()) { onChoose(AvatarImage("", "Avatar padrão", url)) }
        }
    })
}

@Composable
internal fun AvatarCollectionItem(collection: AvatarCollection, selected: String, onChoose: (AvatarImage) -> Unit) {
    AvatarRow(collection.name, {
        items(collection.images, key = { it.id }) { image ->
            AvatarTile(image.name, image.url, image.id == selected) { onChoose(image) }
        }
    })
}

@Composable
internal fun LoadingItem() {
    Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun ErrorItem(message: String, attempt: MutableIntState) {
    Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        TextButton(onClick = { attempt.intValue += 1 }) { Text(Strings.RETRY) }
    }
}
