package de.dalremex.droid

import android.content.Intent
import android.os.PowerManager
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class GuardServiceTest : GuardCase() {
    @Test fun sirenTestFromTheServerOnOffAndOffAfterTwoMinutes() {
        signedIn()
        val g = startGuard()
        server.siren(g, true)
        waitFor("siren on") { Siren.playing && GuardStatus.siren }
        server.siren(g, false)
        waitFor("siren off") { !Siren.playing && !GuardStatus.siren }
        server.siren(g, true)
        waitFor("siren on again") { Siren.playing }
        settle()
        Host.pump(app, 119_000)
        assertTrue(Siren.playing)
        Host.pump(app, 2_000)
        assertFalse(Siren.playing || GuardStatus.siren)
    }

    @Test fun idlePhoneArmsItselfAndUnlockingDisarms() {
        signedIn()
        val g = startGuard("Pocket", "phone", JSONObject().put("tamperMode", "siren").put("autoArmMin", 1))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        Host.pump(app, 61_000)
        waitFor("auto-armed") { GuardStatus.armed && GuardStatus.auto }
        assertTrue(g.armed && g.auto)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        waitFor("disarmed by unlock") { !GuardStatus.armed && !g.armed }
    }

    private fun ended(): String {
        waitFor("end") { !GuardStatus.running && GuardStatus.endReason.isNotEmpty() }
        return GuardStatus.endReason
    }

    /** Another device that connects to the hub as a guard of this account. */
    private fun otherDevice(query: String) = Api.ws.newWebSocket(
        Request.Builder().url(server.url.replaceFirst("http", "ws") + "/ws?role=guard$query")
            .header("Authorization", "Bearer ${Prefs.token(app)}").build(), object : WebSocketListener() {})

    @Test fun hubEndingsStopTheGuardWithTheirReason() {
        signedIn(paid = false)
        check(GuardService.start(app) == null)
        assertTrue(ended().contains("DalreMex Ultimate is not enabled"))
        assertFalse(Prefs.guardWanted(app))

        server.markPaid(email)
        server.remove(startGuard())
        assertTrue(ended().contains("this alarm system was removed"))
        assertEquals("", Prefs.guardId(app))

        val g = startGuard()
        otherDevice("&gid=${g.id}")
        assertTrue(ended().contains("another device has taken over"))
        assertFalse(Prefs.guardWanted(app))

        for (n in 2..5) otherDevice("&name=Other$n").also { waitFor("guard $n") { server.guards(email).size == n } }
        Prefs.setGuardNameInput(app, "Sixth")
        check(GuardService.start(app) == null)
        assertTrue(ended().contains("more than 5 alarm systems"))

        val token = Prefs.token(app)!!
        Prefs.saveSession(app, "expired", email)
        check(GuardService.start(app) == null)
        assertEquals("Session expired – please sign in again.", ended())
        Prefs.saveSession(app, token, email)
    }
}
