/*
 * Authenticates the form off the main thread, then switches to the home screen or shows the error
 * in err.
 */
package de.dalremex.droid

import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SubmitLogin(activity: MainActivity, err: TextView, email: EditText, pw: EditText, register: Boolean) {
    // The form fields are read on the IO thread, inside AuthenticateCall.
    val r = withContext(Dispatchers.IO) { AuthenticateCall(activity, email, pw, register) }
    if (r.ok) {
        activity.screen = MainActivity.Screen.HOME
        activity.render()
    } else err.text = Api.errorText(r.error)
}
