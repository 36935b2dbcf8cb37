/*
 * Builds the profile save button. A click runs submitProfile with the shared name, avatar, saving
 * and message states. The button stays disabled while the name is blank or a save is underway.
 */
package com.drataro.streaming

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class EditProfileSaveButton(
    private val scope: CoroutineScope,
    private val profile: ViewerProfile?,
    private val repo: DrataroRepository,
    private val name: MutableState<String>,
    private val selectedAvatar: MutableState<String>,
    private val onClose: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The click lambda is remembered, so recompositions reuse it until one of the keyed inputs
        // changes.
        val onSave = remember(scope, profile, repo, name, selectedAvatar, onClose) {
            { submitProfile(scope, profile, repo, onClose, saving, message, name, selectedAvatar) }
        }
        Button(
            onClick = onSave,
            enabled = !name.value.isBlank() && !saving.value,
        ) {
            with(SaveButtonLabel(saving)) { Content() }
        }
    }
}
