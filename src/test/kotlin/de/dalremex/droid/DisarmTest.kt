package de.dalremex.droid

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AlarmServer
import stubs.GoogleAccount
import stubs.Host

class DisarmTest : GuardCase() {
    private fun armedGuard(): AlarmServer.Guard {
        val g = server.guards(email).singleOrNull() ?: startGuard()
        check(Api.arm(app, "guard:${g.id}", true).ok)
        waitFor("armed") { GuardStatus.armed }
        return g
    }

    private fun reauth(): AlertDialog {
        Host.pump(app)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.field() = views(window!!.decorView).filterIsInstance<EditText>().single()

    private fun AlertDialog.says(text: String) = views(window!!.decorView).filterIsInstance<TextView>().any { it.text == text }

    private fun AlertDialog.confirm(secret: String) {
        field().setText(secret)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun disarmWithPinAfterAnEmptyAndAWrongEntry() {
        signedIn()
        server.setPin(email, "4711")
        val act = launch()
        val g = armedGuard()
        act.click("Disarm")
        val dlg = reauth()
        dlg.confirm("")
        assertTrue(dlg.isShowing && dlg.says("Please enter your password or PIN, or confirm with Google."))
        dlg.confirm("1234")
        waitFor("wrong PIN") { dlg.says("That is not correct – please try again.") && dlg.field().text.isEmpty() }
        assertTrue(dlg.isShowing && g.armed)
        dlg.confirm("4711")
        waitFor("disarmed") { !dlg.isShowing && !GuardStatus.armed }
        assertFalse(g.armed)
    }

    @Test fun disarmWithPasswordOrGoogle() {
        GoogleAccount.email = email
        signedIn()
        val act = launch()
        armedGuard()
        act.click("Disarm")
        reauth().confirm(password)
        waitFor("disarmed by password") { !GuardStatus.armed }
        val g = armedGuard()
        act.click("Disarm")
        reauth().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("disarmed by Google") { !GuardStatus.armed && !reauth().isShowing }
        assertFalse(g.armed)
    }

    @Test fun stopDisarmedAtOnceArmedOnlyAfterReauth() {
        signedIn()
        val act = launch()
        startGuard()
        act.click("Stop protection")
        waitFor("stopped") { !GuardStatus.running }
        assertFalse(Prefs.guardWanted(app))

        check(GuardService.start(app) == null)
        val g = armedGuard()
        GuardService.stop(app)
        settle()
        assertTrue(GuardStatus.running && Prefs.guardWanted(app))
        Host.reset()
        launch()
        waitFor("wanted guard back after a restart") { GuardStatus.running && GuardStatus.armed }
        waitFor("notification") { notification().actions.any { it.title == "Disarm and stop" } }
        action("Disarm and stop").send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        reauth().confirm(password)
        waitFor("stopped after reauth") { !GuardStatus.running }
        assertFalse(Prefs.guardWanted(app) || g.armed)
    }
}
