/*
 * Labels the proof-code button: it offers to send a code until a proof ticket is stored, then
 * offers to resend.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AccountChangeProofButtonLabel(
    private val proofTicket: MutableState<String?>
) {
    @Composable
    fun RowScope.Label() {
        Text(if (proofTicket.value == null) "Enviar código" else "Reenviar código")
    }
}
