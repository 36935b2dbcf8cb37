/*
 * Shows the dialog's close button, which runs onClose and is disabled while the shared busy state
 * reports a submission in progress.
 */
package com.drataro.streaming

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AccountChangeCloseButton(
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = onClose,
            enabled = !busy.value,
            content = { Text("Fechar") }
        )
    }
}
