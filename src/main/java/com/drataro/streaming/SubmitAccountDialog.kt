/*
 * Runs one account-dialog request at a time: a tap while busy is dropped, busy stays true until the
 * request ends, and an exception becomes the dialog's error text. Earlier error and info texts are
 * cleared when a request starts.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun submitAccountDialog(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    action: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    info.value = null
    scope.launch {
        try {
            action()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Não foi possível alterar a conta."
        } finally {
            busy.value = false
        }
    }
}
