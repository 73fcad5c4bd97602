package de.dalremex.droid

import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.GoogleAccount

class SignInTest : AppCase() {
    private fun MainActivity.submit(mail: String, pw: String, button: String) {
        type("Email", mail)
        type("Password", pw)
        click(button)
    }

    @Test fun signInWithPasswordOpensHomeAndWrongPasswordShowsError() {
        signedIn()
        Api.logout(app)
        val act = launch()
        act.submit(email, "wrong password", "Sign in")
        waitFor("error") { act.shows(Api.errorText("invalid_credentials")) }
        assertEquals(MainActivity.Screen.LOGIN, act.screen)
        act.submit(" $email ", password, "Sign in")
        waitFor("home") { act.screen == MainActivity.Screen.HOME }
        assertEquals(email, Prefs.email(app))
        assertTrue(act.shows("Start protection"))
    }

    @Test fun createAccountAndItsErrors() {
        val act = launch()
        act.submit("not-an-email", password, "Create account")
        waitFor { act.shows(Api.errorText("invalid_email")) }
        act.submit(email, "short", "Create account")
        waitFor { act.shows(Api.errorText("weak_password")) }
        act.submit(email, password, "Create account")
        waitFor("home") { act.screen == MainActivity.Screen.HOME }
        Api.logout(app)
        val again = launch()
        again.submit(email, password, "Create account")
        waitFor { again.shows(Api.errorText("email_taken")) }
    }

    @Test fun googleSignInSwitchesToTheServersLanguage() {
        GoogleAccount.email = email
        signedIn()
        server.setLang(email, "de")
        Api.logout(app)
        val act = launch()
        act.click("Sign in with Google")
        waitFor("home") { act.screen == MainActivity.Screen.HOME }
        assertEquals(email, Prefs.email(app))
        assertTrue(act.shows("Schutz starten"))
        Prefs.setLang(app, "en")
    }

    @Test fun allowRemoteStartOnThisPhone() {
        signedIn()
        Prefs.setGuardNameInput(app, "Van")
        val act = launch()
        act.click("Start protection")
        waitFor("guard id") { Prefs.guardId(app).isNotEmpty() }
        act.click("Allow remote start on this phone")
        waitFor { Prefs.remoteStartOk(app) }
        assertTrue(server.guards(email).single().remoteStart)
    }

    @Test fun signOutEndsServicesAndSession() {
        signedIn()
        Prefs.setGuardNameInput(app, "Van")
        Prefs.setCamWanted(app, true)
        val act = launch()
        act.click("Start protection")
        waitFor("guard online") { GuardStatus.online }
        server.guards(email).single().remoteStart = true
        Prefs.setRemoteStartOk(app, true)
        // Offline remote start can't be withdrawn, so the app stays signed in.
        Prefs.setServerUrl(app, MockWebServer().apply { start(); shutdown() }.url("/").toString())
        act.click("Sign out")
        waitFor("error") { ShadowToast.getTextOfLatestToast() == Api.errorText("network") }
        assertTrue(act.screen == MainActivity.Screen.HOME && Prefs.remoteStartOk(app) && Prefs.token(app) != null)
        Prefs.setServerUrl(app, server.url)
        ShadowToast.reset()
        act.click("Sign out")
        waitFor("login") { act.screen == MainActivity.Screen.LOGIN }
        waitFor("guard stopped") { !GuardStatus.running }
        assertNull(Prefs.token(app))
        assertTrue(!Prefs.camWanted(app) && !Prefs.guardWanted(app))
        assertTrue(!server.guards(email).single().remoteStart)
        assertTrue(act.shows("Create account"))
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
