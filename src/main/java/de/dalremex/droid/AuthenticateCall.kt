/*
 * Forwards the login form to Api.authenticate.
 */
package de.dalremex.droid

import android.widget.EditText

/** Anmeldung / Konto anlegen (eigener Thread). */
suspend fun AuthenticateCall(activity: MainActivity, email: EditText, pw: EditText, register: Boolean): ApiResult {
    // Only the email is trimmed; the password goes as typed.
    return Api.authenticate(activity, email.text.toString().trim(), pw.text.toString(), register)
}
