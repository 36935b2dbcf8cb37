/*
 * Renders the account-change dialog's submit button. On click it builds the form map for the
 * current step and sends it through the repository. Profile saves, password changes and email
 * confirmations end with an identity refresh and onSaved. The first email step instead stores the
 * returned ticket, so the dialog moves on to confirmation. All form values live in MutableState
 * holders shared with the rest of the dialog.
 */
package com.drataro.streaming

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class AccountChangeSubmitButton(
    private val valid: Boolean,
    private val scope: CoroutineScope,
    private val confirmingEmail: Boolean,
    private val change: AccountChange,
    private val repository: DrataroRepository,
    private val onSaved: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val emailTicket: MutableState<String?>,
    private val code: MutableState<String>,
    private val name: MutableState<String>,
    private val username: MutableState<String>,
    private val verified: MutableState<Account?>,
    private val currentPassword: MutableState<String>,
    private val proofTicket: MutableState<String?>,
    private val email: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val repeatedPassword: MutableState<String>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>
) {
    @Composable
    fun Content() {
        // The button is clickable only when the caller reports valid input and the shared busy
        // state shows no submission in flight.
        val enabled = valid && !busy.value
        // The handler is rebuilt only when one of these keys changes. Form values are read from
        // their state holders when the click runs, so typing never needs a new lambda.
        val onClick = remember(scope, confirmingEmail, change, repository, onSaved) {
            {
    submitAccountDialog(scope, busy, error, info) {
        // The confirmation step overrides the selected change and sends only the stored email
        // ticket and the typed code. requireNotNull throws if no ticket is stored.
        val fields = if (confirmingEmail) {
            mapOf(
                "ticket" to requireNotNull(emailTicket.value),
                "code" to code.value,
            )
        } else {
            when (change) {
                AccountChange.Profile -> mapOf(
                    "name" to name.value.trim(),
                    "username" to username.value.trim(),
                )

                AccountChange.Email,
                AccountChange.Password -> {
                    val account = verified.value
                    // Accounts with a password prove their identity with it. Otherwise the proof
                    // ticket from the edit-code request is sent together with the code, and a
                    // missing ticket throws.
                    val proof = if (account?.hasPassword == true) {
                        mapOf("currentPassword" to currentPassword.value)
                    } else {
                        mapOf(
                            "ticket" to requireNotNull(proofTicket.value),
                            "code" to code.value,
                        )
                    }
                    // For example, an email change by an account with a password sends
                    // currentPassword and email. A password change by an account without one sends
                    // ticket, code, password and confirmation.
                    if (change == AccountChange.Email) {
                        proof + mapOf("email" to email.value.trim())
                    } else {
                        proof + mapOf(
                            "password" to newPassword.value,
                            "confirmation" to repeatedPassword.value,
                        )
                    }
                }
            }
        }
        val action = if (confirmingEmail) "email-confirm" else change.path
        val step = repository.submitAccountChange(action, fields)
        // Only the first email step takes this branch, and onSaved is not called. Clearing the
        // current password and code means the confirmation step starts with an empty code field.
        if (change == AccountChange.Email && !confirmingEmail) {
            val ticket = step.ticket
                ?: throw IllegalStateException("A Drataro não confirmou o envio do código.")
            emailTicket.value = ticket
            currentPassword.value = ""
            code.value = ""
        } else {
            try {
                repository.updateAccountIdentity()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Refreshing the account identity is best effort; the change is already saved.
            }
            onSaved(
                when (change) {
                    AccountChange.Profile -> "Dados da conta atualizados."
                    AccountChange.Email -> "E-mail atualizado."
                    AccountChange.Password -> "Senha atualizada."
                },
            )
        }
    }
            }
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            content = {
                Text(
                    if (busy.value) "Aguarde…"
                    else if (confirmingEmail) "Confirmar e-mail"
                    else if (change == AccountChange.Email) "Enviar código"
                    else "Salvar"
                )
            },
        )
    }
}
