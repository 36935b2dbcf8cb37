/*
 * Requests a reset for the trimmed email, sets sent on success or an error text on failure, and
 * always clears sending.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sendPasswordReset(
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        DrataroRepository.requestPasswordReset(email.value.trim())
        sent.value = true
    } catch (cancelled: CancellationException) {
        // Rethrown ahead of the generic catch so a cancelled coroutine is not reported as failure.
        throw cancelled
    } catch (validation: IllegalArgumentException) {
        error.value = validation.message
    } catch (_: Exception) {
        error.value = "Não foi possível solicitar a recuperação. Verifique a conexão e tente novamente."
    } finally {
        sending.value = false
    }
}
