/*
 * The profile screen's actions over shared state holders: loading the profiles, choosing a profile
 * (switch to it, or open it for editing) and saving or deleting a profile from the edit form.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the profiles; used on opening and by the retry button. A failure becomes the message. */
internal suspend fun loadProfileScreen(
    repository: DrataroRepository,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
) {
    loading.value = true
    message.value = ""
    try {
        repository.refreshViewerProfiles()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        message.value = cause.message ?: "Não foi possível acessar seus perfis."
    } finally {
        loading.value = false
    }
}

/**
 * A tap on a profile: in Switch mode it becomes the active profile and callback continues; in the
 * other modes it is stored in [selectedProfile] and [editing] opens the edit dialog.
 */
internal fun handleProfileScreenAction(
    mode: ViewerMode,
    repository: DrataroRepository,
    profile: ViewerProfile,
    callback: () -> Unit,
    selectedProfile: MutableState<ViewerProfile?>,
    editing: MutableState<Boolean>,
) {
    selectedProfile.value = profile
    if (mode == ViewerMode.Switch) {
        repository.selectViewerProfile(profile.id)
        callback()
    } else {
        editing.value = true
    }
}

/**
 * Saves the profile (a new one when [profile] is null) with the trimmed name and the chosen avatar,
 * an empty avatar id meaning the default one; with [deleteConfirmed] it deletes the profile instead.
 * Success closes the form; a failure becomes the message.
 */
internal fun submitProfile(
    scope: CoroutineScope,
    profile: ViewerProfile?,
    repo: DrataroRepository,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    name: MutableState<String>,
    selectedAvatar: MutableState<String>,
    deleteConfirmed: Boolean = false,
) {
    scope.launch {
        saving.value = true
        message.value = ""
        try {
            if (deleteConfirmed && profile != null) {
                repo.deleteViewerProfile(profile.id)
            } else {
                repo.saveViewerProfile(profile?.id, ViewerProfileEdit(name.value.trim(), selectedAvatar.value.ifEmpty { null }))
            }
            onClose()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            message.value = cause.message ?: "Não foi possível salvar o perfil."
        } finally {
            saving.value = false
        }
    }
}
