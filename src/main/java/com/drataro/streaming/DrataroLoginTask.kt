/*
 * Gets a Google token, hands it to the repository and, on success, sets an authorized flag in
 * private preferences. busyLogin stays true for the whole attempt and is always reset afterwards.
 * Any failure other than cancellation becomes the message text.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.GetCredentialCancellationException
import java.util.concurrent.CancellationException

class DrataroLoginTask(
    private val repo: DrataroRepository,
    private val context: Context,
    private val busyLogin: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        busyLogin.value = true
        try {
            val token = context.googleToken(false)
            repo.login(token)
            // This line is reached only when login returned without throwing, so a failed login
            // never sets the flag.
            context.getSharedPreferences("drataro-auth", Context.MODE_PRIVATE)
                .edit().putBoolean("authorized", true).apply()
        } catch (err: GetCredentialCancellationException) {
            // The user dismissed the account picker; nothing to report.
        } catch (err: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates, instead of being caught
            // below and shown as an error.
            throw err
        } catch (err: Exception) {
            message.value = err.googleLoginError()
        } finally {
            // Runs on success, failure and cancellation alike.
            busyLogin.value = false
        }
    }
}
