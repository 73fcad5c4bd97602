package de.dalremex.droid

import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.RadioButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartAndArmTest : GuardCase() {
    @Test fun startProtectionAsPhoneReportsToTheHub() {
        signedIn()
        shadowOf(app).denyPermissions(*locationAndNotifications)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val act = launch()
        act.find<RadioButton>("Phone").performClick()
        assertEquals("Phone ann", act.find<EditText>("Name of this device").text.toString())
        act.click("Start protection")
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(locationAndNotifications.toList(), asked.requestedPermissions.toList())
        settle()
        assertFalse(GuardStatus.running)
        shadowOf(app).grantPermissions(*locationAndNotifications)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3))
        waitFor("hello") { Prefs.guardId(app).isNotEmpty() && GuardStatus.online }
        val g = server.guards(email).single()
        assertEquals(listOf("phone", "Phone ann", g.id), listOf(g.kind, g.name, Prefs.guardId(app)))
        assertEquals("DalreMex – phone protection", notification().extras.getString("android.title"))
        server.settings(g, JSONObject().put("disarmOnDevice", false))
        waitFor("config") { !GuardStatus.disarmOnDevice }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.40; accuracy = 8f; time = System.currentTimeMillis()
        })
        waitFor("position") { sent(g, "pos").isNotEmpty() }
        assertEquals(52.52, sent(g, "pos").last().getDouble("lat"), 1e-9)
        assertTrue(sent(g, "device").isNotEmpty() && sent(g, "phase").isNotEmpty())
        waitFor("status on HOME") { act.shows("Phone ann") && act.shows("±8 m") && act.shows("Online") }
    }

    @Test fun armFromTheAppOnceTheGuardIsKnown() {
        signedIn()
        val act = launch()
        act.click("Arm")
        waitFor("unknown target") { ShadowToast.getTextOfLatestToast() == Api.errorText("unknown_target") }
        val g = startGuard()
        act.click("Arm")
        waitFor("armed") { GuardStatus.armed && GuardStatus.phase == "armed" }
        assertTrue(g.armed)
        waitFor { act.shows("Armed") }
    }

    @Test fun armNowFromTheNotification() {
        signedIn()
        val g = startGuard()
        action("Arm now").send()
        waitFor("armed") { GuardStatus.armed }
        assertTrue(g.armed)
        waitFor("notification") { notification().actions.any { it.title == "Disarm and stop" } }
    }
}
