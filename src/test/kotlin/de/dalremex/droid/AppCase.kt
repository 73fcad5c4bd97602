package de.dalremex.droid

import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlarmServer
import stubs.Host

/** The app against the alarm server stand-in, with the phone's parts that Robolectric and Host give. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    lateinit var server: AlarmServer
    val app get() = RuntimeEnvironment.getApplication()
    val email = "ann@example.org"
    val password = "correct horse"
    val locationAndNotifications = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    @Before fun startServer() {
        server = AlarmServer().start()
        Prefs.setServerUrl(app, server.url)
        L.init(app)
        shadowOf(app).grantPermissions(*locationAndNotifications)
        // The app's process-wide state starts anew, as in a new process.
        GuardStatus.apply {
            running = false; online = false; armed = false; licensed = true; phase = "disarmed"; siren = false
            name = ""; message = ""; endReason = ""; fix = ""; disarmOnDevice = true; lastAlarm = ""; auto = false
        }
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
    }

    @After fun stopAll() {
        Host.reset()
        server.shutdown()
        Siren.stop()
    }

    /** An account with a session on this phone; [paid] buys the guard add-on. */
    fun signedIn(paid: Boolean = true) {
        check(Api.authenticate(app, email, password, true).ok)
        if (paid) server.markPaid(email)
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the app until [cond] holds (network answers come on other threads), for up to 30 s of real time. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!cond()) {
            if (System.nanoTime() > end)
                fail("timed out waiting for $what (phase ${GuardStatus.phase}, siren ${Siren.playing}, online ${GuardStatus.online}, ${GuardStatus.message})")
            Host.pump(app, 100)
            Thread.sleep(20)
        }
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The text view on screen whose text or hint is [label]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : TextView> MainActivity.find(label: String, root: View = window.decorView): T =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label || it.hint?.toString() == label } as T?
            ?: throw AssertionError("no view '$label' in ${views(root).filterIsInstance<TextView>().map { it.text }}")

    fun MainActivity.type(label: String, text: String) = find<TextView>(label).setText(text)

    fun MainActivity.click(label: String) = check(views(window.decorView).filterIsInstance<TextView>()
        .first { it.text.toString() == label && it.hasOnClickListeners() }.performClick())

    fun MainActivity.shows(text: String) = views(window.decorView).filterIsInstance<TextView>().any { it.text.contains(text) }
}
