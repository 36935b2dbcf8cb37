/*
 * Lets a signed-in user change their name and username, e-mail or password through Compose UI.
 * AccountSecurityActions shows one button per kind of change and stores the chosen AccountChange.
 * While that choice is non-null, an AccountChangeDialog is shown, and the dialog's onSaved
 * callback records a success message and clears the choice, which removes the dialog. The dialog
 * first loads an Account through DrataroRepository.updateAccountIdentity and shows its fields only
 * after that. Every later repository call goes through its local submit helper, which runs one
 * request at a time behind the busy flag and turns exceptions into error text.
 */
package com.drataro.streaming

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun AccountSecurityActions(account: Account) {
    val context = LocalContext.current
    // Null means no dialog is open. Setting one of the AccountChange values below opens the
    // matching dialog.
    var change by remember { mutableStateOf<AccountChange?>(null) }
    // Success text from the last completed change. It stays after the dialog closes and is
    // replaced by the next one.
    var message by remember { mutableStateOf<String?>(null) }
    Text("Conta e segurança", style = MaterialTheme.typography.titleMedium)
    OutlinedButton(
        onClick = { change = AccountChange.Profile }
    ) { Text("Alterar nome ou usuário") }
    OutlinedButton(
        onClick = { change = AccountChange.Email }
    ) { Text("Alterar e-mail") }
    OutlinedButton(
        onClick = { change = AccountChange.Password }
    ) { Text("Alterar senha") }
    TextButton(
        onClick = { context.openDrataroPage(DrataroRepository.site + "gerenciar-conta") }
    ) { Text("Abrir gerenciamento avançado no site") }
    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    // Dismissing only clears the choice and leaves message unchanged, while saving sets the
    // message and clears the choice.
    change?.let { pending ->
        AccountChangeDialog(pending, account, onDismiss = { change = null }) { completed ->
            message = completed
            change = null
        }
    }
}

@Composable
private fun AccountChangeDialog(
    change: AccountChange,
    account: Account,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var verifiedAccount by remember { mutableStateOf<Account?>(null) }
    var loadAttempt by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf(account.name) }
    var newUsername by remember { mutableStateOf(account.username) }
    var newEmail by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var emailProofTicket by remember { mutableStateOf<String?>(null) }
    var verificationTicket by remember { mutableStateOf<String?>(null) }
    var verificationCode by remember { mutableStateOf("") }
    // Starts true so the spinner shows and Confirm stays disabled before the first load in the
    // effect below has begun.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // Derived on every recomposition. Once requestAccountEmailChange returns a ticket, the dialog
    // switches from the proof step to entering the code sent to the new address.
    val waitingEmailCode = verificationTicket != null
    // Keyed on loadAttempt, so each press of the retry button changes the key, cancels any running
    // load and starts a new one.
    LaunchedEffect(loadAttempt) {
        busy = true
        error = null
        try {
            verifiedAccount = DrataroRepository.updateAccountIdentity()
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, such as the dialog leaving composition, stops the
            // coroutine instead of being shown as an error.
            throw exception
        } catch (exception: Exception) {
            error = exception.message ?: "Não foi possível carregar a conta."
        } finally {
            busy = false
        }
    }
    val current = verifiedAccount
    // Branches are tried in order. A profile change never needs the password or code proof, while
    // e-mail and password changes must pass the proof branch before their own checks. For example,
    // for an account with a password, an e-mail change with an empty currentPassword is blocked
    // even if newEmail is valid.
    val canSubmit = when {
        current == null -> false
        waitingEmailCode -> verificationCode.length == 8
        change == AccountChange.Profile ->
            newUsername.trim().length in 3..40 && name.trim().length in 2..100
        // Accounts without a password confirm through an e-mailed code instead.
        (if (current.hasPassword) currentPassword.isEmpty()
        else emailProofTicket == null || verificationCode.length != 8) -> false
        change == AccountChange.Email -> {
            Patterns.EMAIL_ADDRESS.matcher(newEmail.trim()).matches()
        }
        else -> {
            newPassword.length in 12..128 &&
                newPassword == confirmPassword
        }
    }
    // Every repository call runs through here. The busy check drops a second tap while a call is
    // running, and busy stays true until the finally block, which keeps fields and both buttons
    // disabled meanwhile.
    fun submit(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        status = null
        // The scope comes from rememberCoroutineScope, so a running call is cancelled if the
        // dialog leaves composition.
        scope.launch {
            try {
                action()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "Não foi possível alterar a conta."
            } finally {
                busy = false
            }
        }
    }
    // Outside taps and back presses are ignored while busy, so the dialog cannot close during a
    // request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(change.label) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 410.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (current == null) {
                    // During a load busy is true, so the spinner shows. After a failed load busy
                    // is false, and the retry button appears with the error text below it.
                    if (busy) CircularProgressIndicator(Modifier.size(28.dp)) else
                        TextButton(onClick = { loadAttempt++ }) { Text(Strings.RETRY) }
                } else if (change == AccountChange.Profile) {
                    // The take limits match the upper bounds checked in canSubmit, so typing can
                    // never push the text past them.
                    AccountField(name, { name = it.take(100) }, "Nome", busy)
                    AccountField(newUsername, { newUsername = it.take(40) }, "Nome de usuário", busy)
                } else if (waitingEmailCode) {
                    Text("Digite o código de 8 dígitos enviado para ${newEmail.trim()}.")
                    AccountField(
                        value = verificationCode,
                        onValueChange = { verificationCode = it.filter(Char::isDigit).take(8) },
                        label = "Código",
                        busy = busy,
                        keyboardType = KeyboardType.Number,
                    )
                } else {
                    if (change == AccountChange.Email) {
                        AccountField(newEmail, { newEmail = it.take(160) }, "Novo e-mail", busy, KeyboardType.Email)
                    }
                    if (current.hasPassword) {
                        AccountField(currentPassword, { currentPassword = it.take(128) }, "Senha atual", busy, KeyboardType.Password)
                    } else {
                        Text("Confirme com o código enviado ao e-mail cadastrado.")
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                submit {
                                    // The returned ticket records that a code was sent. Pressing
                                    // again replaces the ticket with a new one, and the button
                                    // label switches to resend.
                                    emailProofTicket = DrataroRepository.sendAccountSecurityEmailCode()
                                    // Clears a code typed for an earlier ticket so it is not sent
                                    // together with the new ticket.
                                    verificationCode = ""
                                    status = "Código enviado ao e-mail cadastrado."
                                }
                            },
                        ) {
                            Text(if (emailProofTicket == null) "Enviar código" else "Reenviar código")
                        }
                        if (emailProofTicket != null) {
                            AccountField(
                                value = verificationCode,
                                onValueChange = { verificationCode = it.filter(Char::isDigit).take(8) },
                                label = "Código de 8 dígitos",
                                busy = busy,
                                keyboardType = KeyboardType.Number,
                            )
                        }
                    }
                    if (change == AccountChange.Password) {
                        AccountField(newPassword, { newPassword = it.take(128) }, "Nova senha (mínimo de 12 caracteres)", busy, KeyboardType.Password)
                        AccountField(confirmPassword, { confirmPassword = it.take(128) }, "Confirmar nova senha", busy, KeyboardType.Password)
                        if (confirmPassword.isNotEmpty() && newPassword != confirmPassword) {
                            Text("As senhas precisam ser iguais.")
                        }
                    }
                }
                status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSubmit && !busy,
                onClick = {
                    submit {
                        if (waitingEmailCode) {
                            val proof = verificationTicket
                                ?: throw IllegalStateException("Peça um novo código antes de confirmar.")
                            DrataroRepository.confirmAccountEmailChange(proof, verificationCode)
                            // onSaved closes the dialog through the parent, which clears its
                            // AccountChange.
                            onSaved("E-mail alterado.")
                        } else when (change) {
                            AccountChange.Profile -> {
                                DrataroRepository.updateAccountIdentity(name, newUsername)
                                onSaved("Conta atualizada.")
                            }
                            AccountChange.Email -> {
                                // Does not close the dialog. The returned ticket makes
                                // waitingEmailCode true, so the next Confirm goes to the branch
                                // above instead.
                                verificationTicket = DrataroRepository.requestAccountEmailChange(
                                    newEmail, currentPassword, emailProofTicket, verificationCode
                                )
                                // The same verificationCode field holds both the proof code and
                                // the new-address code. Clearing it stops the already-used proof
                                // code from passing the 8-digit check in the next step.
                                verificationCode = ""
                            }
                            AccountChange.Password -> {
                                DrataroRepository.changeAccountPassword(
                                    currentPassword, emailProofTicket, verificationCode,
                                    newPassword, confirmPassword
                                )
                                onSaved("Senha alterada.")
                            }
                        }
                    }
                },
            ) { Text("Confirmar") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancelar") } },
    )
}

@Composable
private fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    busy: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
