/*
 * Hands a Google ID token to Api.authenticateGoogle unchanged.
 */
package de.dalremex.droid

/** Google-Anmeldung (eigener Thread). */
suspend fun GoogleAuthCall(activity: MainActivity, idToken: String): ApiResult {
    return Api.authenticateGoogle(activity, idToken)
}
