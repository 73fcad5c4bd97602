/*
 * Asks the user to confirm again with a password, PIN or Google ID token before a protected action
 * runs. ask builds the dialog: the positive button sends the typed password, and the neutral
 * button gets a token through googleToken. Both paths end in submit, which runs the action off the
 * main thread and either closes the dialog and calls done, or shows the returned message.
 * disarmCall has the same shape as the action parameter, so it can be passed to ask directly. All
 * callbacks run in the activity's lifecycleScope and share the dialog's error TextView.
 */
package de.dalremex.droid

import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Erneute Bestaetigung per Passwort, PIN oder Google, bevor ein geschuetzter
 * Vorgang ausgefuehrt wird.
 */
object Reauth {

    /**
     * Google-Anmeldung als weiterer Faktor. Liefert den id_token an [cb]; bei
     * Misserfolg null mit Erklaerung.
     *
     * [nonceFromPage] reicht eine bereits geholte Nonce durch; fehlt sie, wird
     * sie beim Server abgeholt.
     */
    fun googleToken(
        act: AppCompatActivity,
        nonceFromPage: String? = null,
        cb: (idToken: String?, error: String?) -> Unit,
    ) {
        // Without a client ID the callback fires at once, with no coroutine and no network call.
        if (BuildConfig.GOOGLE_WEB_CLIENT_ID.isBlank()) {
            cb(
                null,
                L.t(
                    "Google-Anmeldung ist in dieser App-Version nicht eingerichtet.",
                    "Google sign-in is not set up in this app version.",
                ),
            )
            return
        }
        // The coroutine is tied to the activity's lifecycle, so if the activity is destroyed
        // first, cb is never called; otherwise cb runs on the main thread and may touch views.
        act.lifecycleScope.launch {
            // A server nonce is fetched on the IO dispatcher only when the caller passed none;
            // null from either source ends the flow with a connection error.
            val nonce = nonceFromPage ?: withContext(Dispatchers.IO) { Api.nonce(act) }
            if (nonce == null) {
                cb(
                    null,
                    L.t(
                        "Keine Verbindung zum Server.",
                        "No connection to the server.",
                    ),
                )
                return@launch
            }
            // Only these two exception types become error text; any other exception is not caught
            // here.
            try {
                cb(GoogleAuth.idToken(act, nonce), null)
            } catch (_: IllegalStateException) {
                cb(
                    null,
                    L.t(
                        "Unerwartete Antwort von Google.",
                        "Unexpected response from Google.",
                    ),
                )
            } catch (e: GetCredentialException) {
                // The exception's type is added to the message, so a cancellation can be told
                // apart from other failures.
                cb(
                    null,
                    L.t(
                        "Google-Bestätigung abgebrochen oder nicht möglich (${e.type}).",
                        "Google confirmation cancelled or not possible (${e.type}).",
                    ),
                )
            }
        }
    }

    /**
     * @param title       Ueberschrift des Dialogs
     * @param text        Erklaerender Text im Dialog
     * @param ok          Beschriftung des Bestaetigen-Knopfs
     * @param action      Der abgesicherte Vorgang.
     *                    Bekommt Passwort XODER id_token, nicht beides. Liefert null bei Erfolg.
     * @param done        Wird nach Erfolg aufgerufen
     */
    fun ask(
        act: AppCompatActivity,
        title: String,
        text: String,
        ok: String,
        action: (password: String?, googleIdToken: String?) -> String?,
        done: () -> Unit,
    ) {
        val wrap = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is zero.
            setPadding(Ui.dp(act, 22), Ui.dp(act, 8), Ui.dp(act, 22), 0)
        }
        val msg = TextView(act).apply { this.text = text; textSize = 15f }
        wrap.addView(msg)

        val pass = EditText(act).apply {
            hint = L.t("Passwort oder 4-stellige PIN", "Password or 4-digit PIN")
            // The password variation masks what is typed, which covers both passwords and PINs.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine()
        }
        val err = TextView(act).apply {
            // Stays empty until a check or the action reports an error.
            setTextColor(Color.parseColor("#E5645A"))
            textSize = 14f
        }
        wrap.addView(pass)
        wrap.addView(err)

        // Alternative ohne Passwort: Google. Nur anbieten, wenn die Anmeldung
        // eingerichtet ist.
        val canGoogle = BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()

        // Null listeners still create the buttons, which only exist after show, so their handlers
        // are attached in the show listener. The negative button keeps its default dismissal, so
        // Cancel closes the dialog without calling done.
        val b = AlertDialog.Builder(act).setTitle(title).setView(wrap)
            .setPositiveButton(ok, null)
            .setNegativeButton(L.t("Abbrechen", "Cancel"), null)
        // The neutral button is added only here, and the check before wiring it mirrors this
        // condition.
        if (canGoogle) {
            b.setNeutralButton(L.t("Mit Google bestätigen", "Confirm with Google"), null)
        }
        val dlg = b.create()

        // Eigene Klick-Handler, damit der Dialog bei Fehlern offen bleibt.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val p = pass.text.toString()
                // The input is not trimmed, so a field holding only spaces is still submitted.
                if (p.isEmpty()) {
                    err.text = L.t(
                        "Bitte Passwort oder PIN eingeben oder mit Google bestätigen.",
                        "Please enter your password or PIN, or confirm with Google.",
                    )
                    return@setOnClickListener
                }
                // Exactly one of password and googleIdToken is non-null, as the action expects.
                submit(err, act, dlg, done, pass, action, password = p, googleIdToken = null)
            }

            if (canGoogle) {
                dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // No nonce is passed, so googleToken always fetches one from the server for
                    // this button.
                    googleToken(act) { id, gerr ->
                        if (id == null) {
                            // Falls back to a generic message if no explanation was given.
                            err.text = gerr
                                ?: L.t(
                                    "Google-Bestätigung fehlgeschlagen.",
                                    "Google confirmation failed.",
                                )
                            return@googleToken
                        }
                        submit(err, act, dlg, done, pass, action, password = null, googleIdToken = id)
                    }
                }
            }
        }
        dlg.show()
    }

    /** Waehrend des Rechnens keine zweite Abgabe. */
    private fun busy(dlg: AlertDialog, on: Boolean) {
        // Both submit buttons are disabled while the action runs, so a second tap cannot start a
        // parallel call; Cancel stays usable.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !on
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = !on
    }

    /** Fuehrt [action] im Hintergrund aus; null bedeutet Erfolg, sonst wird der Fehler angezeigt. */
    private fun submit(
        err: TextView,
        act: AppCompatActivity,
        dlg: AlertDialog,
        done: () -> Unit,
        pass: EditText,
        action: (String?, String?) -> String?,
        password: String?,
        googleIdToken: String?,
    ) {
        busy(dlg, true)
        // Clears the previous error before the new attempt.
        err.text = ""
        act.lifecycleScope.launch {
            // The action runs on the IO dispatcher because it may block, as disarmCall does with
            // its synchronous Api.arm call.
            val msg = withContext(Dispatchers.IO) { action(password, googleIdToken) }
            // Buttons are re-enabled on both outcomes before the result is checked.
            busy(dlg, false)
            if (msg == null) {
                dlg.dismiss()
                done()
            } else {
                err.text = msg
                // The field is cleared after every failure, including a Google attempt, so the
                // next try starts empty.
                pass.text.clear()
            }
        }
    }

    /** Entschaerft [target] mit Passwort oder Google-Token. Null bei Erfolg, sonst lesbarer Fehlertext. */
    fun disarmCall(act: AppCompatActivity, target: String, password: String?, token: String?): String? {
        // The password and token are passed through unchanged, so only the one the dialog supplied
        // is set.
        val r = Api.arm(act, target, false, password, token, true)
        // Success maps to null, the value submit treats as done.
        if (r.ok) return null
        // Bekannte Fehlerschluessel in lesbaren Text uebersetzen.
        return when (r.error) {
            "invalid_credentials" -> L.t(
                "Das stimmt nicht – bitte noch einmal versuchen.",
                "That is not correct – please try again.",
            )
            "pin_locked" -> L.t(
                "Die PIN ist vorübergehend gesperrt. Bitte Passwort oder Google nehmen.",
                "The PIN is temporarily locked. Please use your password or Google.",
            )
            "rate_limited" -> L.t(
                "Zu viele falsche Versuche. Bitte ein paar Minuten warten.",
                "Too many wrong attempts. Please wait a few minutes.",
            )
            else -> Api.errorText(r.error)
        }
    }
}
