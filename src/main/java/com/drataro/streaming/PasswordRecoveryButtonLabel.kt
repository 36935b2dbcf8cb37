/*
 * Shows the send button's label, switching to a sending text while the sending flag is true.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PasswordRecoveryButtonLabel(
    sending: MutableState<Boolean>,
) {
    Text(if (sending.value) "Enviando…" else "Enviar link")
}
