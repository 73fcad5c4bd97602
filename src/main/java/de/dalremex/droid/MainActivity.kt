package de.dalremex.droid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Start der App: Anmeldung (LOGIN) und Schutz dieses Handys (HOME), im Code gebaut. */
class MainActivity : AppCompatActivity() {

    enum class Screen { LOGIN, HOME }

    var screen = Screen.LOGIN

    private val main = Handler(Looper.getMainLooper())
    private var status: TextView? = null
    // Solange HOME offen ist, wird der GuardStatus jede Sekunde neu gezeigt.
    private val fresh = Runnable { showStatus(); if (screen == Screen.HOME) renderSoon() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.init(this)
        screen = if (Prefs.token(this) != null) Screen.HOME else Screen.LOGIN
        // Ein noch gewünschter Wächter läuft nach einem Neustart weiter.
        if (screen == Screen.HOME && Prefs.guardWanted(this) && !GuardStatus.running) GuardService.start(this)
        render()
        reauthStop(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reauthStop(intent)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    fun renderSoon() {
        main.removeCallbacks(fresh)
        main.postDelayed(fresh, 1000)
    }

    fun render() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 18), Ui.dp(context, 14), Ui.dp(context, 18), Ui.dp(context, 14))
        }
        status = null
        if (screen == Screen.LOGIN) login(col) else home(col)
        setContentView(ScrollView(this).apply { setBackgroundColor(color(R.color.vc_bg)); addView(col) })
    }

    private fun login(col: LinearLayout) {
        col.addView(label(L.t("Anmelden", "Sign in"), 22f))
        val email = field(L.t("E-Mail", "Email"), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val pw = field(L.t("Passwort", "Password"), InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val server = field(L.t("Server-Adresse", "Server address"), InputType.TYPE_TEXT_VARIATION_URI)
        server.setText(Prefs.serverUrl(this))
        val err = label("", 14f).apply { setTextColor(Color.parseColor("#E5645A")) }
        listOf(email, pw, server, err).forEach(col::addView)
        for (register in listOf(false, true)) {
            col.addView(button(if (register) L.t("Konto anlegen", "Create account") else L.t("Anmelden", "Sign in")) {
                // Leer = Standard-Server.
                Prefs.setServerUrl(this, server.text.toString())
                lifecycleScope.launch { SubmitLogin(this@MainActivity, err, email, pw, register) }
            })
        }
        col.addView(button(L.t("Mit Google anmelden", "Sign in with Google")) {
            Prefs.setServerUrl(this, server.text.toString())
            Reauth.googleToken(this) { id, gerr ->
                if (id == null) { err.text = gerr; return@googleToken }
                lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) { GoogleAuthCall(this@MainActivity, id) }
                    if (r.ok) { screen = Screen.HOME; render() } else err.text = Api.errorText(r.error)
                }
            }
        })
    }

    private fun home(col: LinearLayout) {
        col.addView(label(Prefs.email(this) ?: "", 18f))
        status = label("", 15f).apply {
            setBackgroundColor(color(R.color.vc_card))
            setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 12), Ui.dp(context, 10))
        }
        col.addView(status)
        showStatus()
        renderSoon()

        val name = field(L.t("Name dieses Geräts", "Name of this device"), InputType.TYPE_CLASS_TEXT)
        name.setText(Prefs.guardName(this))
        val kinds = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        for ((id, kind) in listOf(1 to "guard", 2 to "phone")) {
            kinds.addView(RadioButton(this).apply {
                this.id = id
                text = if (kind == "phone") L.t("Handy", "Phone") else L.t("Alarmanlage", "Alarm system")
                setTextColor(color(R.color.vc_fg))
                isChecked = Prefs.guardKind(context) == kind
            })
        }
        kinds.setOnCheckedChangeListener { _, id ->
            val kind = if (id == 2) "phone" else "guard"
            Prefs.setGuardKind(this, kind)
            name.setText(if (kind == "phone") Prefs.phoneNameSuggestion(this) else Prefs.guardName(this))
        }
        col.addView(kinds)
        col.addView(name)

        col.addView(button(L.t("Schutz starten", "Start protection")) {
            Prefs.setGuardNameInput(this, name.text.toString())
            // Ein Standort-Vordergrunddienst startet erst nach der Antwort auf die Berechtigungsfrage.
            val missing = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS).filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) startGuard() else ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
        })
        col.addView(button(L.t("Schutz beenden", "Stop protection")) {
            // Scharf: beenden nur nach erneuter Bestaetigung.
            if (GuardStatus.armed) askStop() else GuardService.stop(this)
            renderSoon()
        })
        col.addView(button(L.t("Scharf stellen", "Arm")) {
            lifecycleScope.launch {
                ArmButtonClick(this@MainActivity) {
                    Prefs.guardId(this@MainActivity).takeIf { it.isNotEmpty() }?.let { "guard:$it" }
                }
            }
        })
        col.addView(button(L.t("Entschärfen", "Disarm")) {
            askDisarm(L.t("Entschärfen", "Disarm"), L.t("Entschärfen", "Disarm")) {
                toast(L.t("Entschärft.", "Disarmed."))
                renderSoon()
            }
        })
        col.addView(CheckBox(this).apply {
            text = L.t("Fernstart auf diesem Handy erlauben", "Allow remote start on this phone")
            setTextColor(color(R.color.vc_fg))
            isChecked = Prefs.remoteStartOk(context)
            setOnClickListener {
                val on = isChecked
                lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) { RemoteOptInCall(this@MainActivity, on) }
                    if (r.ok) Prefs.setRemoteStartOk(this@MainActivity, on) else toast(Api.errorText(r.error))
                    render()
                }
            }
        })
        col.addView(button(L.t("Abmelden", "Sign out")) {
            lifecycleScope.launch { SignOut(this@MainActivity) }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) startGuard()
    }

    private fun startGuard() {
        GuardService.start(this)?.let(::toast)
        renderSoon()
    }

    private fun showStatus() {
        val s = GuardStatus
        val phase = when {
            !s.running -> L.t("Schutz ist aus.", "Protection is off.")
            s.phase == "alarm" -> L.t("ALARM", "ALERT")
            s.phase == "quiet" -> L.t("Scharf – ruhig", "Armed – quiet")
            s.phase == "armed" -> L.t("Scharf", "Armed")
            else -> L.t("Entschärft", "Disarmed")
        }
        status?.text = listOf(s.name, phase, s.message, s.fix, s.lastAlarm, s.endReason)
            .filter { it.isNotEmpty() }.joinToString("\n")
    }

    private fun guardTarget() = "guard:${Prefs.guardId(this)}"

    /** Aus der Benachrichtigung "Entschärfen und beenden". */
    private fun reauthStop(i: Intent?) {
        if (i?.getStringExtra(Notifications.EXTRA_REAUTH_STOP) != "guard") return
        i.removeExtra(Notifications.EXTRA_REAUTH_STOP)
        askStop()
    }

    private fun askStop() {
        askDisarm(L.t("Entschärfen und beenden", "Disarm and stop"), L.t("Beenden", "Stop")) {
            GuardService.stop(this, authorized = true)
            renderSoon()
        }
    }

    /** Entschärft diesen Wächter nach Passwort, PIN oder Google; danach [done]. */
    private fun askDisarm(title: String, ok: String, done: () -> Unit) {
        Reauth.ask(this, title,
            L.t("Bitte bestätige mit Passwort, PIN oder Google.", "Please confirm with password, PIN or Google."),
            ok, { p, t -> Reauth.disarmCall(this, guardTarget(), p, t) }, done)
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    private fun label(text: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color(R.color.vc_fg))
    }

    private fun field(hint: String, variation: Int) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_TEXT or variation
        setSingleLine()
        setTextColor(color(R.color.vc_fg))
        setHintTextColor(color(R.color.vc_muted))
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        backgroundTintList = ColorStateList.valueOf(color(R.color.vc_accent))
        setTextColor(Color.WHITE)
        setOnClickListener { onClick() }
    }
}
