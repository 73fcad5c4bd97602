package de.dalremex.droid

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun settingsAreRepairedFromWhatTheServerSends() {
        assertEquals(GuardSettings(), GuardSettings.from(null))
        val s = GuardSettings.from(JSONObject().put("tamperMode", "loud").put("tamperSensitivity", 15)
            .put("tamperArmDelay", -3).put("tamperQuietSeconds", 1).put("reactMoved", "off")
            .put("gpsMovingSec", 99).put("autoArmMin", 5).put("autoGraceSec", 1))
        assertEquals(listOf("off", 10, 0, 5, "auto", 60, 5, 3),
            listOf(s.mode, s.sensitivity, s.armDelay, s.quietSeconds, s.reactMoved, s.gpsMovingSec, s.autoArmMin, s.graceSec))
    }

    @Test fun reactionMasterOffWinsElseSignalOverridesMaster() {
        val s = GuardSettings(mode = "silent", reactMotion = "siren", reactUnplug = "auto", motion = false)
        assertEquals(listOf("siren", "silent", "silent"), listOf("tamper", "unplug", "other").map(s::reaction))
        assertEquals("off", s.copy(mode = "off").reaction("tamper"))
        assertEquals(listOf(false, true, false, true), listOf("tamper", "moved", "covered", "other").map(s::enabled))
    }

    @Test fun prefsKeepIdsUntilNameOrKindReallyChange() {
        Prefs.setGuard(app, "g1", "Van")
        Prefs.setGuardNameInput(app, " Van ")
        Prefs.setGuardKind(app, "guard")
        assertEquals("g1", Prefs.guardId(app))
        Prefs.setGuardNameInput(app, "Van 2")
        assertEquals("", Prefs.guardId(app))
        Prefs.setGuard(app, "g2", "Garten Süd")
        assertEquals("&gid=g2&name=Garten+S%C3%BCd", Prefs.guardQuery(app))
        Prefs.setGuardKind(app, "phone")
        assertEquals(listOf("", "", "&kind=phone"), listOf(Prefs.guardId(app), Prefs.guardName(app), Prefs.guardQuery(app)))
    }

    @Test fun signOutKeepsDeviceSettingsAndServerDefaultsWhenBlank() {
        Prefs.saveSession(app, "t", "ann@example.org")
        Prefs.setGuard(app, "g1", "Van")
        Prefs.setRemoteStartOk(app, true)
        Prefs.setViewerActive(app, true)
        Prefs.setServerUrl(app, " http://alarm.example:8080/ ")
        Prefs.setLang(app, "fr")
        Prefs.clearSession(app)
        assertEquals(listOf(null, "g1", "http://alarm.example:8080", ""),
            listOf(Prefs.token(app), Prefs.guardId(app), Prefs.serverUrl(app), Prefs.lang(app)))
        assertFalse(Prefs.remoteStartOk(app) || Prefs.viewerActive(app))
        Prefs.setServerUrl(app, "  ")
        assertTrue(Prefs.serverUrl(app).startsWith("https://"))
    }
}
