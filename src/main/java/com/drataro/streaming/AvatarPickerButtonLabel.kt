/*
 * Lays out the avatar picker's label: a 35 dp disc showing the current preview, a 10 dp gap, then
 * the prompt text.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AvatarPickerButtonLabel(
    private val avatarPreview: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        AvatarDisc(avatarPreview.value, Modifier.size(35.dp))
        Spacer(Modifier.width(10.dp))
        Text("Escolher avatar")
    }
}
