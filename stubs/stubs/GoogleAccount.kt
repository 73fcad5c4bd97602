// Stand-in for Google's account service (a sign-in service, not rebuilt): a made-up account whose
// ID token carries its e-mail, the audience (web client id) and the nonce it was asked for, so
// that the alarm server stand-in can check it. ShadowCredentialManager hands it to the app.
package stubs

import java.util.Base64
import org.json.JSONObject

object GoogleAccount {
    /** The account that the phone is signed in with; a test may pick another. */
    @Volatile var email = "pat.sample@gmail.example"

    fun idToken(audience: String, nonce: String): String = "gid." + Base64.getUrlEncoder().encodeToString(
        JSONObject().put("email", email).put("aud", audience).put("nonce", nonce).toString().toByteArray())

    /** The token's claims, or null for one that this service did not issue. */
    fun claims(token: String): JSONObject? = if (!token.startsWith("gid.")) null else
        runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.removePrefix("gid.")))) }.getOrNull()
}
