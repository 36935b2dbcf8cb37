/*
 * Google sign-in through the Android credential manager. googleToken asks for a Google ID token
 * (with authorizedOnly, only accounts already used with Drataro are offered) and googleLoginError
 * turns a failed sign-in into the Portuguese text shown to the user. The cancelled account picker is
 * handled by the caller and never reaches googleLoginError.
 */
package com.drataro.streaming

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import io.ktor.client.plugins.ResponseException
import java.io.IOException

/** The web client id the ID token is issued for; the Drataro server checks the token's audience. */
private const val GOOGLE_SERVER_CLIENT_ID = "drataro-streaming.apps.googleusercontent.com"

internal suspend fun Context.googleToken(authorizedOnly: Boolean): String {
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(authorizedOnly)
        .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credential = CredentialManager.create(this).getCredential(this, request).credential
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}

internal fun Exception.googleLoginError(): String = when (this) {
    is NoCredentialException -> "Nenhuma conta Google disponível neste aparelho."
    is GetCredentialException, is GoogleIdTokenParsingException -> "Não foi possível entrar com o Google. Tente novamente."
    is ResponseException -> "A Drataro não aceitou esta conta Google."
    is IOException -> "Sem conexão com a Drataro. Verifique a internet e tente novamente."
    else -> message ?: "Não foi possível entrar. Tente novamente."
}
