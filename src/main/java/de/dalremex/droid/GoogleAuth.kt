package de.dalremex.droid

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleAuth {
    /**
     * Google-ID-Token ueber den Credential Manager, an die Server-Nonce gebunden.
     * Eine Antwort anderen Typs wirft IllegalStateException; GetCredentialException geht weiter.
     */
    suspend fun idToken(act: Activity, nonce: String): String {
        val opt = GetGoogleIdOption.Builder()
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .setNonce(nonce)
            .build()
        val c = CredentialManager.create(act).getCredential(act, GetCredentialRequest(listOf(opt))).credential
        if (c is CustomCredential && c.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
            return GoogleIdTokenCredential.createFrom(c.data).idToken
        throw IllegalStateException("credential ${c.type}")
    }
}
