package de.dalremex.droid

import android.app.Notification
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import android.os.SystemClock
import stubs.AlarmServer
import stubs.Host

/** A running guard service on this phone, online at the stand-in server. */
abstract class GuardCase : AppCase() {
    val sensors: SensorManager get() = app.getSystemService(SensorManager::class.java)!!

    fun addAccelerometer() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

    fun startGuard(name: String = "Van", kind: String = "guard", settings: JSONObject? = null): AlarmServer.Guard {
        addAccelerometer()
        Prefs.setGuardKind(app, kind)
        Prefs.setGuardNameInput(app, name)
        check(GuardService.start(app) == null)
        waitFor("guard online") { GuardStatus.online && Prefs.guardId(app).isNotEmpty() }
        val g = server.guards(email).single { it.id == Prefs.guardId(app) }
        if (settings != null) {
            server.settings(g, settings)
            settle()
        }
        return g
    }

    /** Lets messages on their way over the hub, and work posted to the guard thread, arrive and be handled. */
    fun settle() { repeat(3) { Thread.sleep(150); Host.pump(app) } }

    fun notification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)

    fun action(title: String) = notification().actions.first { it.title == title }.actionIntent

    /** One accelerometer sample, as the phone's sensor delivers it. */
    fun shake(x: Float, y: Float = 0f, z: Float = 9.81f) {
        val acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(x, y, z))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
    }

    fun sent(g: AlarmServer.Guard, t: String) = g.received.filter { it.optString("t") == t }
}
