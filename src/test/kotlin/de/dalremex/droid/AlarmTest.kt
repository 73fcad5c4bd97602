package de.dalremex.droid

import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AlarmServer
import stubs.Host

class AlarmTest : GuardCase() {
    private val siren = JSONObject().put("tamperMode", "siren").put("tamperArmDelay", 0).put("tamperQuietSeconds", 5)

    private fun armed(settings: JSONObject): AlarmServer.Guard {
        signedIn()
        val g = startGuard(settings = settings)
        check(Api.arm(app, "guard:${g.id}", true).ok)
        waitFor("armed") { GuardStatus.phase == "armed" }
        shake(0f)
        Host.pump(app, 1000)
        return g
    }

    /** Strong shaking, until the guard's arm delay has passed on its own thread. */
    private fun shakeHard() = repeat(4) { shake(if (it % 2 == 0) 20f else -20f) }

    @Test fun motionWhileArmedSoundsTheSirenReportsAndGoesQuiet() {
        val g = armed(siren)
        waitFor("alarm") { shakeHard(); GuardStatus.phase == "alarm" && Siren.playing }
        waitFor("report") { sent(g, "alarm").isNotEmpty() }
        assertEquals("tamper", sent(g, "alarm").single().getString("kind"))
        assertTrue(GuardStatus.lastAlarm.endsWith("Phone moved"))
        Host.pump(app, 6000)
        waitFor("quiet") { GuardStatus.phase == "quiet" }
        assertFalse(Siren.playing)
    }

    @Test fun silentReactionAlarmsWithoutSiren() {
        armed(JSONObject(siren.toString()).put("reactMotion", "silent"))
        waitFor("alarm") { shakeHard(); GuardStatus.phase == "alarm" }
        assertFalse(Siren.playing)
    }

    @Test fun reportsMadeOfflineAreSentInOrderOnReconnect() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val g = armed(siren)
        server.drop(g)
        waitFor("offline") { !GuardStatus.online }
        val before = g.received.size
        val lm = app.getSystemService(LocationManager::class.java)
        for (i in 1..305) shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0 + i * 1e-6; longitude = 8.0; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = i * 400_000_000_000L
        })
        Host.pump(app)
        assertEquals(before, g.received.size)
        Host.pump(app, 2500)
        waitFor("reconnect") { GuardStatus.online && sent(g, "pos").size >= 300 }
        val pos = sent(g, "pos")
        assertEquals(300, pos.size)
        assertEquals((6..305).map { 50.0 + it * 1e-6 }, pos.map { it.getDouble("lat") })
    }
}
