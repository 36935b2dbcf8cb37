/*
 * Draws one profile choice inside a Box. The profile image fills the box, and a circular accent
 * border marks it when it is the active profile. In Manage mode, an edit badge is added at the
 * bottom-end corner.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ProfileChoiceContent(
    private val profile: ViewerProfile,
    private val appearance: DrataroAppearance,
    private val mode: ViewerMode,
    private val active: State<ViewerProfile?>,
) {
    @Composable
    fun Content(scope: BoxScope) {
        ProfileImage(
            profile = profile,
            modifier = Modifier.fillMaxSize().then(
                if (active.value?.id == profile.id) Modifier.border(2.dp, appearance.accent, CircleShape)
                else Modifier,
            ),
        )
        // The edit badge appears only in Manage mode. In every other mode, only the image is
        // drawn.
        if (mode == ViewerMode.Manage) {
            Icon(
                Icons.Default.Edit,
                contentDescription = null,
                modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }
                    .size(25.dp)
                    .background(appearance.panel, CircleShape)
                    .padding(4.dp),
            )
        }
    }
}
