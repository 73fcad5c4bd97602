package de.dalremex.droid

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

/** Guard's triggers, grace and filters, with the phone's events that the guard service would pass on. */
class GuardRulesTest : GuardCase() {
    private val phases = CopyOnWriteArrayList<String>()
    private val alarms = CopyOnWriteArrayList<String>()
    @Volatile private var ownerDisarm = false
    private var guard: Guard? = null

    private fun armed(s: GuardSettings, auto: Boolean = false): Guard {
        addAccelerometer()
        val g = Guard(app, object : Guard.Callback {
            override fun onPhase(phase: String, siren: Boolean) { phases.add(phase) }
            override fun onTamper(kind: String, level: Float, siren: Boolean) { alarms.add(kind) }
            override fun onOwnerDisarm() { ownerDisarm = true }
        }, watch = true)
        guard = g
        g.configure(true, s, auto)
        waitFor("armed") { g.phase == "armed" }
        Host.pump(app, 1000)
        return g
    }

    @After fun shutdown() { guard?.shutdown() }

    private val silent = GuardSettings(mode = "silent", armDelay = 0)

    /** A first fix, then one 500 m away. */
    private fun movedFar(g: Guard) {
        g.onFix(48.0, 11.0, 10f, 0f)
        g.onFix(48.0048, 11.0, 10f, 0f)
    }

    @Test fun aMoveOfPositionAlarmsOnlyBeyondGpsWobble() {
        val g = armed(silent)
        g.onFix(48.0, 11.0, 10f, 0f)
        g.onFix(48.00027, 11.0, 10f, 0f)   // 30 m: drift, re-anchored
        settle()
        assertEquals(emptyList<String>(), alarms)
        g.onFix(48.0048, 11.0, 10f, 0f)    // 500 m
        waitFor("moved") { alarms == listOf("moved") && g.phase == "alarm" }
    }

    @Test fun aSlowTiltAlarmsOnlyPastTheTiltThreshold() {
        armed(silent)
        settle()
        var deg = 0.0
        fun tiltTo(end: Double) {
            fun sample() = shake((9.81 * sin(Math.toRadians(deg))).toFloat(), 0f, (9.81 * cos(Math.toRadians(deg))).toFloat())
            while (deg < end) { deg += 0.2; sample() }
            repeat(30) { sample() }
        }
        tiltTo(12.0)
        settle()
        assertEquals(emptyList<String>(), alarms)
        tiltTo(40.0)
        waitFor("tilt") { alarms == listOf("tamper") }
    }

    @Test fun unplugAlarmsWhenChargingAtArmingAndOnlyWhenEnabled() {
        armed(silent.copy(unplug = false))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        settle()
        assertEquals(emptyList<String>(), alarms)
        guard!!.shutdown()
        armed(silent)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        waitFor("unplug") { alarms == listOf("unplug") }
    }

    @Test fun aCoveredCameraAlarmsAfterFourDarkSamples() {
        val g = armed(silent.copy(covered = true))
        repeat(12) { g.coverSample(100f) }
        repeat(3) { g.coverSample(5f) }
        g.coverSample(60f)                  // a bright sample in between starts the count anew
        repeat(3) { g.coverSample(5f) }
        settle()
        assertEquals(emptyList<String>(), alarms)
        g.coverSample(5f)
        waitFor("covered") { alarms == listOf("covered") }
    }

    @Test fun autoModeGivesGraceThatTheOwnerCanCancel() {
        val g = armed(silent.copy(graceSec = 3), auto = true)
        movedFar(g)
        settle()
        assertEquals(listOf("armed"), phases)
        Host.pump(app, 3100)
        waitFor("alarm after grace") { alarms == listOf("moved") }

        guard!!.shutdown()
        alarms.clear()
        val again = armed(silent.copy(graceSec = 3), auto = true)
        movedFar(again)
        settle()
        again.ownerPresent()
        waitFor("owner") { ownerDisarm }
        Host.pump(app, 4000)
        settle()
        assertTrue(alarms.isEmpty())
    }

    @Test fun masterModeOffRaisesNothing() {
        val g = armed(GuardSettings(mode = "off", armDelay = 0))
        movedFar(g)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        settle()
        assertEquals(listOf("armed"), phases)
    }
}
