// Stand-in for the part of Android that runs an app's services: under Robolectric, nothing starts
// a service that the app asks for. pump() does: it creates each asked-for service once, hands it
// every later start intent, and destroys it when it stops itself or is stopped.
package stubs

import android.app.Application
import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()

    /** Lets the main thread run for [ms] and delivers what the app asked of its services meanwhile. */
    fun pump(app: Application, ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) running.remove(shadowOf(app).nextStoppedService?.component?.className ?: break)?.destroy()
        running.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ends every service still running, as the phone does when the app's process goes. */
    fun reset() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
