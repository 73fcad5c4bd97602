/*
 * Runs the alarm as a foreground location service that returns START_STICKY and ties a Guard,
 * which handles local sensing, phases and the siren, to a Hub connection to the server. The
 * companion's start and stop persist the "wanted" flag and send intents; onStartCommand boots once
 * and afterwards only handles the STOP and ARM actions. Server messages arrive in onText and
 * configure the Guard, while Guard callbacks produce phase, alarm and position messages that go
 * through send(). send() queues them while the hub is closed, and onOpen flushes them in order. A
 * 5-second ticker on the main looper adapts the GPS interval, pokes the Guard and reports battery
 * state, and GuardStatus holds the shared state the app and the notification show.
 */
package de.dalremex.droid

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import org.json.JSONObject

/**
 * Vordergrunddienst der Alarmanlage (START_STICKY). Verbindet zum Hub,
 * sammelt Meldungen ohne Verbindung für später und meldet Phase, Alarme
 * und Position.
 */
class GuardService : LifecycleService(), Hub.Listener, Guard.Callback {

    /**
     * The action and extra names are shared by the notification's PendingIntents and
     * onStartCommand, and NOTIF_ID keeps the foreground notification and its later refreshes in
     * the same slot.
     */
    companion object {
        const val ACTION_STOP = "de.dalremex.droid.STOP_GUARD"
        const val ACTION_ARM = "de.dalremex.droid.ARM_GUARD"
        const val EXTRA_AUTH = "authorized"
        private const val NOTIF_ID = 3

        /** null = gestartet, sonst der Grund in Klartext. */
        fun start(ctx: Context): String? {
            // The end reason is cleared first, so a message from an earlier stop does not linger
            // after a successful start; on failure it is overwritten and also returned to the
            // caller.
            GuardStatus.endReason = ""
            return try {
                // The wanted flag is stored before the start attempt, so it stays set even when
                // startForegroundService throws.
                Prefs.setGuardWanted(ctx, true)
                ContextCompat.startForegroundService(ctx, Intent(ctx, GuardService::class.java))
                null
            } catch (e: Exception) {
                // The class name always appears, and the exception message is appended after a
                // dash only when it is non-null.
                val msg = "Start nicht möglich: ${e.javaClass.simpleName}" +
                    (e.message?.let { m -> " – $m" } ?: "")
                GuardStatus.endReason = L.t(msg,
                    "Could not start: ${e.javaClass.simpleName}" +
                    (e.message?.let { m -> " – $m" } ?: ""))
                GuardStatus.endReason
            }
        }

        /**
         * Im scharfen Zustand bleibt das Wunschflag ohne [authorized] gesetzt,
         * und der Dienst beendet sich nicht.
         */
        fun stop(ctx: Context, authorized: Boolean = false) {
            // The flag is cleared when disarmed or when authorized; an unauthorized stop while
            // armed leaves it set.
            if (!GuardStatus.armed || authorized) Prefs.setGuardWanted(ctx, false)
            // If no instance has marked itself running, no intent is sent, and the flag change
            // above is the only effect.
            if (!GuardStatus.running) return
            // The stop is sent as an intent so the running instance decides; onStartCommand
            // repeats the armed check there and ignores an unauthorized STOP.
            ctx.startService(Intent(ctx, GuardService::class.java)
                .setAction(ACTION_STOP).putExtra(EXTRA_AUTH, authorized))
        }
    }

    /**
     * Main-looper handler: the ticker, the test-siren timeout and every location re-registration
     * run here, and onDestroy clears all of its callbacks at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var hub: Hub
    private lateinit var guard: Guard
    private var lm: LocationManager? = null
    /**
     * Ensures boot runs only once, so later commands such as sticky restarts or ARM actions do not
     * register receivers or open the hub a second time.
     */
    private var started = false
    private var wake: PowerManager.WakeLock? = null
    /**
     * Holds the settings from the last config message; until one arrives, GuardSettings defaults
     * drive the GPS interval.
     */
    private var settingsNow = GuardSettings()
    /** Aktuelles GPS-Intervall (ms). */
    private var locMs = -1L
    /** Letzter angenommener Fix. */
    @Volatile private var lastFix: Location? = null
    /** Am Gerät entschärft, die Entschärfung beim Server läuft noch. */
    @Volatile private var unlockPending = false
    /** Zähler für den 5-s-Ticker (Geräteansicht alle 60 s). */
    private var tickN = 0

    // Meldungen, die ohne Verbindung auflaufen
    private val queue = ArrayDeque<JSONObject>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Runs on every command, before any text is built with L.t.
        L.init(this)
        // Scharf: STOP beendet nur mit Freigabe.
        if (intent?.action == ACTION_STOP) {
            // A STOP that reaches an instance that has not booted yet ends it without a restart.
            if (!started) { stopSelf(); return START_NOT_STICKY }
            // When armed without authorization, the service keeps running and stays sticky.
            if (GuardStatus.armed && intent?.getBooleanExtra(EXTRA_AUTH, false) != true)
                return START_STICKY
            Prefs.setGuardWanted(this, false)
            stopSelf()
            return START_NOT_STICKY
        }
        // Sofort-scharf aus der Benachrichtigung
        if (intent?.action == ACTION_ARM) {
            // Arming from the notification only happens once booted and while disarmed; Api.arm
            // runs on a separate thread, and its result is not checked here.
            if (started && !GuardStatus.armed)
                Thread { Api.arm(this, guardTarget(), true, fromDevice = true) }.start()
            return START_STICKY
        }
        // started stays true even if boot throws, so later commands do not retry boot; the failure
        // is reported through endReason.
        if (!started) {
            started = true
            try {
                boot()
            } catch (e: Exception) {
                GuardStatus.endReason = L.t(
                    "Start fehlgeschlagen: ${e.javaClass.simpleName}" +
                        (e.message?.let { m -> " – $m" } ?: ""),
                    "Start failed: ${e.javaClass.simpleName}" +
                        (e.message?.let { m -> " – $m" } ?: ""))
                stopSelf()
            }
        }
        return START_STICKY
    }

    /**
     * Startup order matters: startForeground comes first, and on Android Q and later it uses the
     * location service type.
     */
    private fun boot() {
        Notifications.ensureChannels(this)
        val notif = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, notif)

        GuardStatus.running = true
        GuardStatus.name = Prefs.guardName(this)
        GuardStatus.message = L.t("Verbinde …", "Connecting …")

        // The Guard is created before the hub starts because onText uses guard without an
        // initialization check; the last argument is true only when the stored kind is "phone".
        guard = Guard(this, this, Prefs.guardKind(this) == "phone")
        // Entsperren und Bildschirm-Aus an den Wächter melden
        val f = IntentFilter()
        f.addAction(Intent.ACTION_USER_PRESENT)
        f.addAction(Intent.ACTION_SCREEN_OFF)
        ContextCompat.registerReceiver(
            this, screenRx, f,
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // The query is passed as a lambda, so it is read from Prefs whenever Hub invokes it rather
        // than fixed at boot.
        hub = Hub(this, "guard", this) { Prefs.guardQuery(this) }
        hub.start()

        lm = getSystemService(LocationManager::class.java)
        // Forces the first registration of location updates at the wanted interval.
        adaptLocation(force = true)

        // The ticker runs immediately and then reposts itself every 5 s.
        main.post(ticker)
    }

    /** Alle 5 s das GPS-Intervall anpassen. */
    private val ticker = object : Runnable {
        override fun run() {
            adaptLocation(false)
            // Selbst-scharf auch dann prüfen, wenn der Beschleunigungssensor nichts liefert
            guard.poke()
            // tickN grows by one every 5 s, so tickN % 12 == 0 holds on ticks 12, 24, and so on,
            // i.e. every 60 s; ticks that fall while the hub is closed are skipped, not made up
            // later.
            tickN++
            // Akku-/Lade-Ansicht der App: ca. alle 60 s, nur bei Verbindung
            if (tickN % 12 == 0 && hub.open) reportDevice()
            main.postDelayed(this, 5_000)
        }
    }

    /** Akkuzustand + Gerätename für die Geräteansicht (direkt an den Hub). */
    private fun reportDevice() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without leaving a receiver registered.
        val bi = registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val st = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // The battery value is a percentage of scale, e.g. level 45 with scale 50 gives 90; an
        // unknown level sends 0, and "full" also counts as charging.
        hub.sendText(JSONObject().put("t", "device")
            .put("battery", if (level >= 0) 100 * level / scale else 0)
            .put("charging", st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL)
            .put("name", Build.MODEL))
    }

    override fun onDestroy() {
        // Resets the shared status so the app shows a stopped, disarmed guard.
        GuardStatus.running = false
        GuardStatus.online = false
        GuardStatus.armed = false
        GuardStatus.phase = "disarmed"
        GuardStatus.siren = false
        GuardStatus.message = ""
        main.removeCallbacksAndMessages(null)
        // Cleanup only runs after boot started; the isInitialized checks cover a boot that threw
        // part-way.
        if (started) {
            // Errors are swallowed, for example when the receiver was never registered because
            // boot failed earlier.
            try { lm?.removeUpdates(locListener) } catch (e: Exception) {}
            try { unregisterReceiver(screenRx) } catch (e: Exception) {}
            if (::hub.isInitialized) hub.stop()
            if (::guard.isInitialized) guard.shutdown()
        }
        // The wake lock is released whether or not boot ran.
        wake?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    // ── Anzeige ────────────────────────────────────────────────────────
    private fun notification(): Notification {
        val armed = GuardStatus.armed
        // The checks run in order: unlicensed wins over every phase, then alarm, quiet, armed
        // (auto or manual), and otherwise disarmed.
        val text = when {
            !GuardStatus.licensed -> L.t("DalreMex Ultimate ist nicht freigeschaltet.",
                "DalreMex Ultimate is not enabled.")
            GuardStatus.phase == "alarm" -> L.t("ALARM – das Handy wurde bewegt.",
                "ALERT – the phone was moved.")
            GuardStatus.phase == "quiet" -> L.t(
                "Scharf – die Sirene ist verstummt, weil das Handy ruhig liegt.",
                "Armed – the siren has gone quiet because the phone is lying still.")
            // guard may be absent here because boot builds the first notification before creating
            // the Guard.
            armed -> if (::guard.isInitialized && guard.autoMode)
                         L.t("Selbst scharf – Entsperren am Handy entschärft.",
                             "Armed itself – unlocking the phone disarms.")
                     else L.t("Scharf – wird das Handy bewegt, schlägt die Sirene an.",
                              "Armed – if the phone is moved, the siren sounds.")
            else -> L.t("Entschärft – die Position wird aufgezeichnet.",
                        "Disarmed – the position is being recorded.")
        }
        // Scharf: Beenden nur über die erneute Bestätigung. Entwaffnet:
        // direkt beenden.
        val endAction = if (armed)
            // When armed, ending goes through re-authorization; when disarmed, it sends STOP
            // directly, and request codes 3 and 4 keep the two service PendingIntents apart.
            Notifications.reauthStop(this, "guard")
        else PendingIntent.getService(this, 3,
            Intent(this, GuardService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The arm button is offered only while disarmed and licensed; otherwise it is null.
        val armAction = if (!armed && GuardStatus.licensed)
            PendingIntent.getService(this, 4,
                Intent(this, GuardService::class.java).setAction(ACTION_ARM),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else null
        val title = if (Prefs.guardKind(this) == "phone")
            L.t("DalreMex – Handy-Schutz", "DalreMex – phone protection")
        else L.t("DalreMex – Alarmanlage", "DalreMex – alarm system")
        return Notifications.ongoing(this, title, text, endAction,
            if (armed) L.t("Entschärfen und beenden", "Disarm and stop")
            else L.t("Beenden", "Stop"),
            armAction, L.t("Jetzt scharf", "Arm now"))
    }

    private fun refreshNotification() {
        // Reposts under the same id so the foreground notification is replaced; any error is
        // ignored.
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIF_ID, notification())
        } catch (e: Exception) {}
    }

    // ── Hub ────────────────────────────────────────────────────────────
    override fun onOpen() {
        GuardStatus.online = true
        GuardStatus.message = L.t("Online", "Online")
        // Aufgelaufene Meldungen nachreichen – in Reihenfolge
        synchronized(queue) {
            while (queue.isNotEmpty()) hub.sendText(queue.poll()!!)
        }
        // Each new connection first gets the device state and the current phase.
        reportDevice()
        sendPhase()
    }

    override fun onClosed() {
        GuardStatus.online = false
        GuardStatus.message = L.t(
            "Verbindung getrennt – Sirene und Sensoren laufen weiter, " +
            "Meldungen werden nachgeholt.",
            "Disconnected – siren and sensors keep running, reports will " +
            "be caught up.")
    }

    override fun onAuthFailed() {
        // Sitzung ungültig → Dienst beenden
        GuardStatus.endReason = L.t("Sitzung abgelaufen – bitte neu anmelden.",
            "Session expired – please sign in again.")
        // Unlike onReplaced and onRejected, the wanted flag is left unchanged here.
        stopSelf()
    }

    override fun onReplaced() {
        GuardStatus.endReason = L.t("Beendet: Ein anderes Gerät hat diese " +
            "Alarmanlage übernommen.",
            "Stopped: another device has taken over this alarm system.")
        Prefs.setGuardWanted(this, false)
        stopSelf()
    }

    override fun onRejected(code: Int) {
        // Code 4006 gives the device-limit text and 4009 the not-enabled text; any other code is
        // treated as removal and clears the stored guard id and name.
        GuardStatus.endReason = when (code) {
            4006 -> L.t("Beendet: Mehr als 5 Alarmanlagen und Handys " +
                "pro Konto sind nicht möglich.",
                "Stopped: more than 5 alarm systems and phones per " +
                "account are not possible.")
            4009 -> L.t("Beendet: DalreMex Ultimate ist für dieses " +
                "Konto nicht freigeschaltet (Konto → Pakete).",
                "Stopped: DalreMex Ultimate is not enabled for this " +
                "account (Account → Add-ons).")
            else -> {
                Prefs.setGuard(this, "", "")
                L.t("Beendet: Diese Alarmanlage wurde entfernt. " +
                    "Starte neu und vergib einen Namen.",
                    "Stopped: this alarm system was removed. Restart and " +
                    "assign a name.")
            }
        }
        Prefs.setGuardWanted(this, false)
        stopSelf()
    }

    override fun onText(msg: JSONObject) {
        when (msg.optString("t")) {
            "hello" -> {
                // A hello with a non-empty gid stores the id and name; an empty gid is ignored.
                msg.optString("gid").takeIf { it.isNotEmpty() }?.let {
                    val nm = msg.optString("name")
                    Prefs.setGuard(this, it, nm)
                    GuardStatus.name = nm
                }
            }
            "config" -> {
                // A missing "guard" field counts as licensed; being armed requires the license,
                // the server's armed flag and no pending unlock.
                val lic = msg.optBoolean("guard", true)
                val cfg = GuardSettings.from(msg.optJSONObject("settings"))
                // Während die Entschärfung beim Server läuft, bleibt die Anlage entschärft
                val armed = lic && msg.optBoolean("armed") && !unlockPending
                settingsNow = cfg
                GuardStatus.licensed = lic
                GuardStatus.disarmOnDevice = cfg.disarmOnDevice
                GuardStatus.armed = armed
                // Auto-Modus nur im scharfen Zustand
                GuardStatus.auto = armed && msg.optBoolean("auto")
                // Guard, wake lock and auto flag all follow the same armed value computed above.
                guard.configure(armed, cfg, GuardStatus.auto)
                setWake(armed)
                // Posted to the main handler, so locMs and the location registrations are only
                // touched on the main looper, as the ticker also does.
                main.post { adaptLocation(force = true); refreshNotification() }
            }
            "siren" -> {
                val on = msg.optBoolean("on")
                // Each "on" restarts the siren and replaces any earlier timeout with a fresh 2 ×
                // 60,000 = 120,000 ms; "off" is ignored while the Guard is in alarm.
                if (on) {
                    // Test für 2 min; danach aus, außer bei laufendem Alarm
                    Siren.start(this)
                    GuardStatus.siren = true
                    main.removeCallbacks(testOff)
                    main.postDelayed(testOff, 2 * 60_000L)
                } else if (guard.phase != "alarm") {
                    Siren.stop()
                    GuardStatus.siren = false
                }
            }
        }
    }

    private val testOff = Runnable {
        // Runs 2 minutes after a test start and leaves the siren on only during an alarm.
        if (::guard.isInitialized && guard.phase != "alarm") {
            Siren.stop()
            GuardStatus.siren = false
        }
    }

    // ── Ausgang ────────────────────────────────────────────────────────
    private fun send(o: JSONObject) {
        // Under the queue lock, a message is sent directly when the hub is open, and is otherwise
        // queued.
        synchronized(queue) {
            if (hub.open) hub.sendText(o)
            else {
                queue.add(o)
                // When the queue exceeds 300, the oldest entries are dropped first; e.g. the 301st
                // message pushes out the first.
                while (queue.size > 300) queue.poll()   // höchstens 300 Meldungen
            }
        }
    }

    private fun sendPhase() {
        // Sends nothing until the Guard exists.
        if (!::guard.isInitialized) return
        send(JSONObject().put("t", "phase")
            .put("phase", guard.phase).put("siren", Siren.playing))
    }

    private fun batteryPct(): Int {
        val bi = registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Returns -1 when the level is unknown, and sendPos then omits "bat".
        return if (level < 0) -1 else 100 * level / scale
    }

    // Guard.Callback
    override fun onPhase(phase: String, siren: Boolean) {
        GuardStatus.phase = phase
        GuardStatus.siren = siren
        sendPhase()
        // Bei jedem Phasenwechsel den letzten Fix mitsenden
        lastFix?.let { sendPos(it) }
        // Forcing a re-registration lets the GPS interval switch at once, for example to the fast
        // interval on "alarm".
        main.post { adaptLocation(force = true); refreshNotification() }
    }

    override fun onTamper(kind: String, level: Float, siren: Boolean) {
        // The alarm carries the coordinates of the last accepted fix when there is one, with
        // accuracy only if known.
        val o = JSONObject().put("t", "alarm")
            .put("kind", kind).put("level", level)
        lastFix?.let {
            o.put("lat", it.latitude).put("lon", it.longitude)
            if (it.hasAccuracy()) o.put("acc", it.accuracy)
        }
        // "unplug" and "moved" have their own labels, and every other kind is shown as "phone
        // moved".
        GuardStatus.lastAlarm = L.t("Letzter Alarm: ", "Last alert: ") +
            when (kind) {
                "unplug" -> L.t("Ladekabel abgezogen", "Charging cable unplugged")
                "moved" -> L.t("Ortswechsel", "Change of location")
                else -> L.t("Handy bewegt", "Phone moved")
            }
        send(o)
    }

    // Guard.Callback – Selbst scharf / Entsperren entschärft
    override fun onAutoArm() {
        // Auto-arming needs an initialized and open hub and a stored guard id; otherwise the
        // request is dropped.
        if (!hubReady() || !hub.open || Prefs.guardId(this).isEmpty()) return
        Thread { Api.arm(this, guardTarget(), true,
            fromDevice = true, auto = true) }.start()
    }

    override fun onOwnerDisarm() {
        // Am Gerät entsperrt: sofort lokal entschärfen, der Server folgt
        // über den Api-Aufruf.
        unlockPending = true
        guard.forceDisarm()
        GuardStatus.armed = false
        GuardStatus.auto = false
        Thread {
            // bis zu 40 Versuche im Abstand von 10 s, solange das Netz fehlt
            for (attempt in 0 until 40) {
                val r = Api.arm(this, guardTarget(), false,
                    fromDevice = true, unlock = true)
                if (r.ok || r.error != "network") break
                try { Thread.sleep(10_000) } catch (e: InterruptedException) { break }
            }
            // Cleared in every exit path, after which config messages may arm again.
            unlockPending = false
        }.start()
        // The wake lock and the notification are updated on the main looper.
        main.post { setWake(false); refreshNotification() }
    }

    private fun hubReady(): Boolean = ::hub.isInitialized

    private fun guardTarget(): String = "guard:${Prefs.guardId(this)}"

    // ── CPU am Leben halten – nur solange die Anlage scharf wacht ──────
    private fun setWake(on: Boolean) {
        // Holds at most one partial wake lock, acquired without a timeout and released when
        // disarmed or destroyed.
        if (on) {
            if (wake?.isHeld == true) return
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalremex:guard")
                .also { it.acquire() }
        } else {
            wake?.takeIf { it.isHeld }?.release()
        }
    }

    // Entsperren und Bildschirm-Aus an den Wächter melden
    // (ACTION_SCREEN_OFF ist nur dynamisch zu empfangen).
    private val screenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Broadcasts that arrive before the Guard exists are ignored.
            if (!::guard.isInitialized) return
            when (i.action) {
                Intent.ACTION_USER_PRESENT -> guard.ownerPresent()
                Intent.ACTION_SCREEN_OFF -> guard.noteScreenOff()
            }
        }
    }

    // ── GPS: zwei Takte ────────────────────────────────────────────────
    private fun wantedIntervalMs(): Long = when {
        // Schneller Takt bei Alarm oder Bewegung im scharfen Zustand,
        // sonst Ruhetakt.
        !::guard.isInitialized -> settingsNow.gpsIdleMin * 60_000L
        // Fast means gpsMovingSec × 1000, e.g. 10 gives 10,000 ms; idle means gpsIdleMin × 60,000,
        // e.g. 5 gives 300,000 ms. Alarm is checked before the armed state.
        guard.phase == "alarm" -> settingsNow.gpsMovingSec * 1000L
        !GuardStatus.armed -> settingsNow.gpsIdleMin * 60_000L
        guard.movingNow() -> settingsNow.gpsMovingSec * 1000L
        else -> settingsNow.gpsIdleMin * 60_000L
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** (Neu-)Anmeldung nur bei Änderung des Taktes oder wenn erzwungen. */
    private fun adaptLocation(force: Boolean) {
        // Unless forced, nothing is re-registered while the wanted interval equals the current
        // one.
        val want = wantedIntervalMs()
        if (!force && want == locMs) return
        // Without a LocationManager, nothing happens and locMs is left unchanged.
        val lm = this.lm ?: return
        // locMs is updated before the permission check, so a missing permission is only rechecked
        // when forced or when the interval changes.
        locMs = want
        try { lm.removeUpdates(locListener) } catch (e: Exception) {}
        if (!hasLocationPermission()) {
            GuardStatus.fix = L.t("Standort-Berechtigung fehlt",
                "Location permission missing")
            return
        }
        // Mindestabstand 0 m: jeder Fix wird geliefert.
        var any = false
        // Each enabled provider is registered on the main looper with the same interval.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .forEach { p ->
            try {
                if (lm.isProviderEnabled(p)) {
                    lm.requestLocationUpdates(p, want, 0f, locListener,
                        Looper.getMainLooper())
                    any = true
                }
            } catch (e: Exception) {}
        }
        // The off message appears when neither provider could be registered.
        if (!any) GuardStatus.fix = L.t(
            "Standort ist ausgeschaltet – bitte in den Android-Einstellungen " +
            "aktivieren.",
            "Location is switched off – please enable it in the Android " +
            "settings.")
        // Zuletzt bekannter GPS-Ort nur, wenn jünger als 2 min
        if (lastFix == null) try {
            // The last known GPS location is used only when there is no fix yet and it is under 2
            // × 60,000 = 120,000 ms old.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?.takeIf { System.currentTimeMillis() - it.time < 2 * 60_000 }
                ?.let(::handleFix)
        } catch (e: Exception) {}
    }

    private val locListener = object : LocationListener {
        override fun onLocationChanged(l: Location) { handleFix(l) }
        @Deprecated("Wird von Android nicht mehr aufgerufen")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        // Enabling or disabling a provider forces a re-registration so the provider list is
        // rebuilt.
        override fun onProviderEnabled(p: String) {
            main.post { adaptLocation(force = true) }
        }
        override fun onProviderDisabled(p: String) {
            main.post { adaptLocation(force = true) }
        }
    }

    /**
     * Neuen Fix übernehmen, anzeigen, an den Wächter geben und senden.
     */
    private fun handleFix(l: Location) {
        // Netz-Fix verwerfen, solange ein frischer, mindestens so genauer
        // GPS-Fix vorliegt.
        lastFix?.let {
            // A network fix is dropped while the last fix is GPS, under 90 s old and at least as
            // accurate; e.g. GPS at 8 m from 30 s ago beats network at 25 m.
            if (l.provider == LocationManager.NETWORK_PROVIDER &&
                it.provider == LocationManager.GPS_PROVIDER &&
                System.currentTimeMillis() - it.time < 90_000 &&
                it.accuracy <= l.accuracy) return
        }
        lastFix = l
        // A missing accuracy is treated as 50 m and a missing speed as 0 for the display and the
        // Guard.
        val acc = if (l.hasAccuracy()) l.accuracy else 50f
        val spd = if (l.hasSpeed()) l.speed else 0f
        // The display shows, for example, "±12 m · 14:03:27" in the locale from L.
        GuardStatus.fix = "±${acc.toInt()} m · " +
            SimpleDateFormat("HH:mm:ss", L.locale())
                .format(Date(l.time))
        if (::guard.isInitialized) guard.onFix(l.latitude, l.longitude, acc, spd)
        sendPos(l)
    }

    /**
     * The state letters are a for alarm with the siren, e for alarm without it, q for quiet, m for
     * armed and moving, r for armed and resting, and d otherwise.
     */
    private fun stateCode(): String = when (guard.phase) {
        "alarm" -> if (Siren.playing) "a" else "e"
        "quiet" -> "q"
        "armed" -> if (guard.movingNow()) "m" else "r"
        else -> "d"
    }

    private fun sendPos(l: Location) {
        if (!::guard.isInitialized) return
        val o = JSONObject().put("t", "pos")
            .put("ts", if (l.time > 0) l.time else System.currentTimeMillis())
            .put("lat", l.latitude).put("lon", l.longitude)
            .put("st", stateCode())
        if (l.hasAccuracy()) o.put("acc", l.accuracy)
        if (l.hasSpeed()) o.put("spd", l.speed)
        batteryPct().let { if (it >= 0) o.put("bat", it) }
        send(o)
    }
}
