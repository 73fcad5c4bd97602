package de.dalremex.droid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

class Guard(ctx: Context, private val cb: Callback, private val watch: Boolean = false) : SensorEventListener {

    interface Callback {
        fun onPhase(phase: String, siren: Boolean)
        fun onTamper(kind: String, level: Float, siren: Boolean)
        fun onOwnerDisarm() {}   // owner detected while auto-armed → disarm
        fun onAutoArm() {}       // phone left alone long enough → ask to arm
    }

    private val app = ctx.applicationContext
    private val sm = app.getSystemService(SensorManager::class.java)
    private val thread = HandlerThread("vc-guard").apply { start() }
    private val h = Handler(thread.looper)

    @Volatile var armed = false
        private set
    @Volatile var settings = GuardSettings()
        private set
    @Volatile var phase = "disarmed"
        private set

    // ── state ────────────────────────────────────────────────────────────────
    private var activeAt = 0L         // delay elapsed: accelerometer live, triggers may fire
    private var active = false
    @Volatile private var lastMoveAt = 0L  // SystemClock.elapsedRealtime of last detected motion
    private val gLp = FloatArray(3)   // gravity low-pass (slow)
    private val gMed = FloatArray(3)  // faster smoothed gravity, compared against gRef for tilt
    private var gRef: FloatArray? = null // orientation reference for tilt detection
    private var hits = 0          // suspicious samples (temporal gate)
    private var tiltHits = 0
    private var lastEventAt = 0L
    private var chargingAtActive = false
    private var alarmedOnce = false   // grace applies only before the first alarm
    private var graceUntil = 0L       // grace countdown deadline (0 = none)
    private var pendingKind = ""; private var pendingLevel = 0f
    private var sensing = false       // accelerometer registered — while ARMED only
    private var sensingSlow = false   // slow background watch while disarmed
    private var autoAskAt = 0L        // last onAutoArm() — cooldown against re-asking
    private var haveG = false         // first accel sample seeds the filter (no false spike)
    private var rxOn = false

    // Location anchor: drift counts as motion, large or fast displacement can trigger "moved"
    private var anchorLat = Double.NaN
    private var anchorLon = Double.NaN
    private var coverRef = -1f        // slow luma reference
    private var coverN = 0
    private var coverHits = 0

    private val powerRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == Intent.ACTION_POWER_DISCONNECTED)
                h.post {
                    if (active && settings.unplug && chargingAtActive) trigger("unplug", 1f)
                }
        }
    }

    // ── auto-arm: idle time on the slow watch → onAutoArm() ─────────────────
    @Volatile var autoMode = false
        private set

    // ── public API ───────────────────────────────────────────────────────────
    fun configure(armedNow: Boolean, s: GuardSettings, auto: Boolean = false) {
        // All state changes run on the guard thread, so callers on other threads only post work.
        h.post {
            settings = s
            autoMode = armedNow && auto
            if (armedNow && !this.armed) arm()
            else if (!armedNow && this.armed) disarm()
            updateWatch()
        }
    }

    fun shutdown() {
        h.post {
            if (armed) disarm()
            stopWatch()
            Siren.stop()
            // quitSafely still runs the posts already due, but the delayed tick and grace
            // runnables are dropped.
            thread.quitSafely()
        }
    }

    /** Owner detected while auto-armed: cancel any pending grace and ask the
     *  callback to disarm. */
    fun ownerPresent() {
        h.post {
            if (armed && autoMode) {
                graceUntil = 0; h.removeCallbacks(graceEnd)
                cb.onOwnerDisarm()
            }
        }
    }

    /** Leaves auto mode and disarms. */
    fun forceDisarm() {
        h.post { autoMode = false; if (armed) disarm(); updateWatch() }
    }

    /** Screen turned off: idle time is counted from now. */
    fun noteScreenOff() {
        h.post { lastMoveAt = SystemClock.elapsedRealtime() }
    }

    /** Re-evaluates the auto-arm condition. */
    fun poke() {
        h.post { checkAutoArm() }
    }

    private fun arm() {
        armed = true
        val now = SystemClock.elapsedRealtime()
        // armDelay is in seconds.
        activeAt = now + (if (autoMode) 0L else settings.armDelay * 1000L)  // auto mode: instant
        active = false; haveG = false; gRef = null; hits = 0; tiltHits = 0; lastMoveAt = now
        graceUntil = 0; h.removeCallbacks(graceEnd); alarmedOnce = false
        anchorLat = Double.NaN; anchorLon = Double.NaN; coverRef = -1f; coverN = 0; coverHits = 0
        // unregisterListener(this) drops every sensor of this listener, so the slow watch and the
        // fast sensing must never be registered together. The slow watch is stopped before fast
        // sensing starts.
        stopWatch()
        startSensing()
        phase = "armed"; cb.onPhase(phase, false)
        // The tick runs every 500 ms. It ends the arm delay and ends the alarm after quietSeconds.
        h.removeCallbacks(tick); h.postDelayed(tick, 500)
    }

    private fun disarm() {
        armed = false; active = false; autoMode = false; graceUntil = 0
        h.removeCallbacks(graceEnd); alarmedOnce = false
        h.removeCallbacks(tick)
        stopSensing()
        Siren.stop()
        phase = "disarmed"; cb.onPhase(phase, false)
        updateWatch()   // resume the slow watch if auto-arm is configured
    }

    /** Single syncing point for the slow sensor state. Called on settings changes
     *  and on arm/disarm. */
    private fun updateWatch() {
        if (watch && !armed && settings.autoArmMin > 0 && settings.mode != "off") startWatch()
        else stopWatch()
    }

    /** Slow batched accelerometer sensing while disarmed: 200 ms sampling with up
     *  to 120 s report latency; deliveries update `lastMoveAt`. */
    private fun startWatch() {
        // The slow watch never starts while fast sensing is registered.
        if (sensingSlow || sensing) return
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        haveG = false
        lastMoveAt = SystemClock.elapsedRealtime()   // idle from NOW, never from boot
        sensingSlow = try {
            sm.registerListener(this, acc, 200_000, 120_000_000, h)
        } catch (e: Exception) { false }
    }

    private fun stopWatch() {
        if (!sensingSlow) return
        try { sm.unregisterListener(this) } catch (_: Exception) {}
        sensingSlow = false
    }

    private fun checkAutoArm() {
        if (!watch || armed || settings.autoArmMin <= 0 || settings.mode == "off") return
        val now = SystemClock.elapsedRealtime()
        if (app.getSystemService(PowerManager::class.java)?.isInteractive == true) {
            // Screen on: someone is using the phone — reset idle time.
            lastMoveAt = now; return
        }
        // autoArmMin is in minutes. onAutoArm is asked at most once per 60 s.
        if (now - lastMoveAt >= settings.autoArmMin * 60_000L && now - autoAskAt > 60_000L) {
            autoAskAt = now
            cb.onAutoArm()
        }
    }

    // ── sensors ──────────────────────────────────────────────────────────────
    private fun startSensing() {
        if (sensing) return
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME, h)
        try {
            ContextCompat.registerReceiver(app, powerRx,
                IntentFilter(Intent.ACTION_POWER_DISCONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED)
            rxOn = true
        } catch (e: Exception) { rxOn = false }
        sensing = true
    }

    private fun stopSensing() {
        if (!sensing) return
        try { sm.unregisterListener(this) } catch (_: Exception) {}
        if (rxOn) { try { app.unregisterReceiver(powerRx) } catch (_: Exception) {}; rxOn = false }
        sensing = false
    }

    private fun isCharging(): Boolean {
        // The sticky battery broadcast is read without registering a receiver. Without it, the
        // phone counts as not charging.
        val st = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        return st.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    private fun activate(now: Long) {
        active = true
        gRef = if (haveG) gMed.copyOf() else null
        // Unplug only triggers if the phone was charging when the delay ended.
        chargingAtActive = isCharging()
        lastMoveAt = now                // delay time must not count as motion
        hits = 0; tiltHits = 0
    }

    /**
     * Sensitivity 0 gives 4.0. Sensitivity 10 reaches the 0.5 floor. The tilt threshold runs from
     * 30° down to its 4° floor at sensitivity 10.
     */
    private fun devThreshold(): Float = maxOf(0.5f, 4.0f - settings.sensitivity * 0.35f)
    private fun tiltThreshold(): Float = maxOf(4f, 30f - settings.sensitivity * 2.6f)

    override fun onSensorChanged(e: SensorEvent) {
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        if (!haveG) {
            gLp[0] = x; gLp[1] = y; gLp[2] = z
            gMed[0] = x; gMed[1] = y; gMed[2] = z
            haveG = true
            return
        }
        // Slow gravity filter and a faster smoothed copy for tilt.
        val k = 0.04f
        // k = 0.04 follows gravity over roughly 25 samples, and m = 0.15 over roughly 7, so tilt
        // shows up in gMed before gLp catches up.
        gLp[0] += (x - gLp[0]) * k; gLp[1] += (y - gLp[1]) * k; gLp[2] += (z - gLp[2]) * k
        val m = 0.15f
        gMed[0] += (x - gMed[0]) * m; gMed[1] += (y - gMed[1]) * m; gMed[2] += (z - gMed[2]) * m

        // Deviation of the raw vector from the slow gravity estimate.
        val dev = sqrt((x - gLp[0]) * (x - gLp[0]) + (y - gLp[1]) * (y - gLp[1]) +
                (z - gLp[2]) * (z - gLp[2]))

        var now = SystemClock.elapsedRealtime()

        if (sensingSlow) {
            // Batched events: use the sample's own timestamp when it is plausible.
            val eventNow = e.timestamp / 1_000_000L
            // Batched samples can arrive long after they were taken, so the event's nanosecond
            // timestamp, converted to milliseconds, replaces the clock only when it is at most 1 s
            // ahead and at most 6 h (21,600,000 ms) behind.
            if (eventNow <= now + 1_000L && now - 21_600_000L <= eventNow) now = eventNow
        }
        val devT = devThreshold()
        // Motion is counted at a lower level than a trigger. At sensitivity 5, devT = 4 - 1.75 =
        // 2.25 and motion starts above max(0.6, 1.35) = 1.35. The `now > lastMoveAt` check stops
        // older batched samples from moving the idle clock backwards.
        if (dev > max(0.6f, devT * 0.6f) && now > lastMoveAt) lastMoveAt = now

        if (sensingSlow) {
            h.removeCallbacks(checkRun)
            // Debounce: each batch delivery pushes the check back, so it runs once, 1.5 s after
            // the last sample of a burst.
            h.postDelayed(checkRun, 1_500L)
            return
        }

        if (!active) return             // still in arm delay: only track motion

        // Spike: deviation must persist over several samples.
        if (dev > devT) { if (++hits >= 3) { hits = 0; trigger("tamper", minOf(1f, dev / (devT * 3f))) } }
        else if (hits > 0) hits--

        // Tilt = orientation change of the smoothed gravity vs its reference.
        val gr = gRef
        // If no gravity sample existed at activation, the first active sample becomes the tilt
        // reference.
        if (gr == null) { gRef = gMed.copyOf(); return }
        val ang = angleDeg(gMed, gr)
        if (ang > tiltThreshold()) {
            // Unlike spikes, tilt needs six consecutive samples over the angle; one sample below
            // it resets the count.
            if (++tiltHits >= 6) {
                tiltHits = 0
                gRef = gMed.copyOf(); lastMoveAt = now   // re-baseline, count as motion
                trigger("tamper", minOf(1f, ang / 90f))
            }
        } else tiltHits = 0
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!armed) return
            val now = SystemClock.elapsedRealtime()
            if (!active && now >= activeAt) activate(now)
            // Alarming stops when the device has been still for quietSeconds; the
            // tilt reference is re-baselined to the current orientation.
            if (active && phase == "alarm" && now - lastMoveAt >= settings.quietSeconds * 1000L) {
                Siren.stop(); phase = "quiet"; cb.onPhase(phase, false)
                gRef = gMed.copyOf()
            }
            h.postDelayed(this, 500)
        }
    }
    private val checkRun = Runnable { checkAutoArm() }   // runs on `h`

    // ── location: drift counts as motion, large or fast moves trigger ────────
    fun onFix(lat: Double, lon: Double, acc: Float, speed: Float) {
        h.post {
            val now = SystemClock.elapsedRealtime()
            if (!armed) {
                // Disarmed: displacement only resets the idle time for auto-arm.
                val tol = if (acc > 0) acc else 30f
                if (anchorLat.isNaN()) { anchorLat = lat; anchorLon = lon }
                else if (distM(anchorLat, anchorLon, lat, lon) > max(25f, tol * 2f)) {
                    lastMoveAt = now
                    anchorLat = lat; anchorLon = lon
                }
                checkAutoArm()
                return@post
            }
            // arm() clears the anchor, so the first armed fix only sets it.
            if (anchorLat.isNaN()) { anchorLat = lat; anchorLon = lon; return@post }
            val d = distM(anchorLat, anchorLon, lat, lon)
            val tol = if (acc > 0) acc else 30f
            // With acc 10, tol is 10: drift needs more than max(25, 20) = 25 m, and an alarm needs
            // more than max(40, 30) = 40 m. Without an accuracy value, tol is 30, giving 60 m and
            // 90 m.
            if (d > max(25f, tol * 2f)) {                   // real displacement beyond GPS wobble
                lastMoveAt = now
                // Alarm only on a large displacement or fast movement with a good fix.
                // Re-anchor either way.
                if (active && (d > max(40f, tol * 3f) || (speed > 3f && tol < 30f)))
                    // The level grows with distance: 250 m gives 0.5, and 500 m or more gives 1.
                    trigger("moved", minOf(1f, d / 500f))
                anchorLat = lat; anchorLon = lon
            }
        }
    }

    private fun distM(la1: Double, lo1: Double, la2: Double, lo2: Double): Float {
        val r = 6_371_000.0
        val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
        val a = sin(dLa / 2) * sin(dLa / 2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) *
                sin(dLo / 2) * sin(dLo / 2)
        // Haversine distance. The minOf keeps rounding from pushing the asin argument above 1.
        return (r * 2 * asin(minOf(1.0, sqrt(a)))).toFloat()
    }

    // ── motion state and camera cover detection ──────────────────────────────
    fun movingNow() = armed && SystemClock.elapsedRealtime() - lastMoveAt < 20_000

    /** Cover detection is wanted while armed with the "covered" trigger enabled. */
    fun coverWatch(): Boolean = armed && settings.covered && settings.mode != "off"

    fun coverSample(luma: Float) {
        h.post {
            if (!active || !settings.covered || settings.mode == "off") return@post
            // The first sample seeds the reference, and the next samples average in at 20 % each
            // until 12 are seen.
            if (coverRef < 0f || coverN < 12) { coverRef = if (coverRef < 0f) luma else coverRef * 0.8f + luma * 0.2f; coverN++; return@post }
            // A cover is only detected against a reference of at least 35. With reference 100,
            // luma must fall below max(8, 20) = 20.
            if (coverRef >= 35f && luma < max(8f, coverRef * 0.20f)) {
                // sudden drop; 4 consecutive samples trigger
                if (++coverHits >= 4) { coverHits = 0; trigger("covered", 1f) }
            } else {
                coverHits = 0
                // Luma between 20 % and 50 % of the reference neither counts as a hit nor adapts
                // the reference.
                if (luma > coverRef * 0.5f) coverRef += (luma - coverRef) * 0.02f   // slow adaptation to brighter light
            }
        }
    }

    // ── trigger dispatch ─────────────────────────────────────────────────────
    private fun trigger(kind: String, level: Float) {
        val now = SystemClock.elapsedRealtime()
        // Even a filtered-out trigger counts as motion, which delays the quiet phase.
        lastMoveAt = now
        if (settings.mode == "off" || !settings.enabled(kind)) return
        // Grace applies once per arming. The graceUntil check keeps a single pending trigger, so
        // the first kind and level win.
        if (autoMode && !alarmedOnce && settings.graceSec > 0) {
            // Auto mode: the first trigger only nudges and gives the owner
            // `graceSec` to cancel; further triggers during the grace are ignored.
            if (graceUntil == 0L) {
                graceUntil = now + settings.graceSec * 1000L
                pendingKind = kind; pendingLevel = level
                Siren.nudge(app)
                h.postDelayed(graceEnd, settings.graceSec * 1000L)
            }
            return
        }
        fire(kind, level)
    }

    private val graceEnd = Runnable {
        // ownerPresent and disarm clear graceUntil, so a graceEnd that already ran or is late
        // fires nothing.
        if (armed && graceUntil != 0L) { graceUntil = 0; fire(pendingKind, pendingLevel) }
    }

    private fun fire(kind: String, level: Float) {
        val now = SystemClock.elapsedRealtime()
        alarmedOnce = true
        val sirenOn = settings.reaction(kind) == "siren"
        if (phase != "alarm") {
            if (sirenOn) Siren.start(app)
            phase = "alarm"; cb.onPhase(phase, sirenOn)
            // The first report of a new alarm waits until at least 15 s after the previous report.
            // Within a running alarm, reports come at most every 60 s.
            if (now - lastEventAt > 15_000 || lastEventAt == 0L) {
                lastEventAt = now
                cb.onTamper(kind, level, sirenOn)
            }
        } else {
            // A siren-reaction trigger may start the siren on an alarm that started
            // silent. Repeated events are rate-limited.
            if (sirenOn && !Siren.playing) { Siren.start(app); phase = "alarm"; cb.onPhase(phase, true) }
            if (now - lastEventAt > 60_000) { lastEventAt = now; cb.onTamper(kind, level, sirenOn) }
        }
    }

    private fun angleDeg(a: FloatArray, b: FloatArray): Float {
        val na = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
        val nb = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2])
        // A vector shorter than 1 gives 0°, so a near-zero magnitude is never divided by.
        if (na < 1f || nb < 1f) return 0f
        // Rounding can leave the cosine just outside [-1, 1], where acos returns NaN.
        val c = ((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (na * nb)).coerceIn(-1f, 1f)
        return (acos(c.toDouble()) * 180.0 / PI).toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
