/*
 * Builds the scrollable body of the edit-profile form: a name field, an avatar picker button and,
 * for non-primary profiles, a two-step delete control. Every value it shows or changes lives in
 * MutableState holders passed in by the caller, so this class keeps no state of its own. While
 * saving is true, every input is disabled. Deleting takes two taps: the first sets confirming, and
 * the second calls submitProfile with deleteConfirmed = true.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class EditProfileContent(
    private val name: MutableState<String>,
    private val profile: ViewerProfile?,
    private val scope: CoroutineScope,
    private val repo: DrataroRepository,
    private val selectedAvatar: MutableState<String>,
    private val onClose: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val showGallery: MutableState<Boolean>,
    private val avatarPreview: MutableState<String>,
    private val confirming: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Capping the height at 440 dp and adding vertical scrolling keeps every control reachable
        // when the content is taller than that cap.
        val modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState())
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Names longer than 40 characters are ignored
            val onNameChange = remember(name) {
                { next: String -> if (next.length <= 40) name.value = next }
            }
            // The field is disabled while saving, so the name cannot be edited during a submit.
            OutlinedTextField(
                name.value,
                onValueChange = onNameChange,
                Modifier.fillMaxWidth(),
                enabled = !saving.value,
                singleLine = true,
                label = { Text("Nome") },
            )
            // This only raises showGallery; opening and closing the gallery is left to whatever
            // reads that flag.
            val onPickAvatar = remember {
                { showGallery.value = true }
            }
            OutlinedButton(
                onClick = onPickAvatar,
                enabled = !saving.value,
            ) {
                with(AvatarPickerButtonLabel(avatarPreview)) { Content() }
            }
            // A null profile or a primary profile gets no delete control at all.
            if (profile != null && !profile.primary) {
                // The error-coloured button only arms the confirmation; the submitting button
                // replaces it on the next composition.
                if (confirming.value) {
                    // This is the same submitProfile call the save button makes, with the same
                    // state holders, except that deleteConfirmed is true.
                    val onSave = remember(scope, profile, repo, name, selectedAvatar, onClose) {
                        {
                            submitProfile(
                                scope,
                                profile,
                                repo,
                                onClose,
                                saving,
                                message,
                                name,
                                selectedAvatar,
                                deleteConfirmed = true
                            )
                        }
                    }
                    // The button is disabled during saving, so a second tap cannot start another
                    // submit while one is running.
                    TextButton(onClick = onSave, enabled = !saving.value) {
                        Text("Confirmar exclusão")
                    }
                } else {
                    val onConfirm = remember {
                        { confirming.value = true }
                    }
                    TextButton(onClick = onConfirm, enabled = !saving.value) {
                        Text("Excluir perfil", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            message.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
