/*
 * Turns the release alert of a title on or off through the repository. A failure writes its text
 * into alertError; savingAlert, raised by the caller, is lowered when the toggle ends either way.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun toggleAlert(
    repo: DrataroRepository,
    title: Title,
    alertError: MutableState<String?>,
    savingAlert: MutableState<Boolean>,
) {
    try {
        repo.toggleAlert(title.id)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        alertError.value = "Não foi possível alterar os alertas de lançamento."
    } finally {
        savingAlert.value = false
    }
}
