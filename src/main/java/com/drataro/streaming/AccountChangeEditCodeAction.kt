/*
 * Requests a verification code for the chosen change, using its path as the scope, and throws if
 * no ticket returns. On success it stores the proof ticket, clears the typed code and sets the
 * info message.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState

private class AccountChangeEditCodeAction(
    private val repository: DrataroRepository,
    private val change: AccountChange,
    private val proofTicket: MutableState<String?>,
    private val code: MutableState<String>,
    private val info: MutableState<String?>
) {
    suspend operator fun invoke() {
        val step = repository.submitAccountChange(
            "edit-code",
            mapOf("scope" to change.path),
        )
        val ticket = step.ticket
            ?: throw IllegalStateException("A Drataro não confirmou o envio do código.")
        proofTicket.value = ticket
        code.value = ""
        info.value = "Código enviado."
    }
}
