/*
 * Stand-in for Google's sign-in service behind Android's credential manager (the platform's
 * android.credentials.CredentialManager, which androidx.credentials uses on API 34+ and which
 * Robolectric only wires to an inert binder). As a Robolectric shadow it answers getCredential the
 * way the service does after the user picks an account: with a Google ID token credential for
 * [email], whose token is the one the stub server accepts ("google:<email>"). With no account set
 * it answers as a dismissed picker. Install with @Config(shadows = [GoogleCredentialService::class]).
 */
package com.drataro.streaming

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class GoogleCredentialService {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = email
        val wanted = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            when {
                !wanted -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
                account == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Cancelled"))
                else -> GoogleIdTokenCredential.Builder().setId(account).setIdToken("google:$account").build()
                    .let { callback.onResult(GetCredentialResponse(Credential(it.type, it.data))) }
            }
        }
    }

    companion object {
        /** The Google account the user picks; null dismisses the picker. */
        var email: String? = null
    }
}
