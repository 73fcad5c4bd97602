// Stand-in for the phone's credential service (android.credentials.CredentialManager), which never
// answers under Robolectric: as a Robolectric shadow (robolectric.properties) it answers a Google ID
// option with a Google ID token of GoogleAccount for the option's client id and nonce.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (option == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")) }
            return
        }
        val google = GetGoogleIdOption.createFrom(option.credentialRetrievalData)
        val data = GoogleIdTokenCredential.Builder().setId(GoogleAccount.email)
            .setIdToken(GoogleAccount.idToken(google.serverClientId, google.nonce ?: "")).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }
}
