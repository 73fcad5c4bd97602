// Stand-in for the phone that hosts the app (start command, see README): starts the alarm server
// stand-in on this machine, points the app's server setting at it, launches the launcher activity
// under Robolectric, starts the services the app asks for (Host), prints the texts on the screen and
// writes the screen to target/screen.png.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.dalremex.droid.Prefs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test fun run() {
        val server = AlarmServer().start()
        println("Alarm server stand-in at ${server.url}")
        val app = RuntimeEnvironment.getApplication()
        Prefs.setServerUrl(app, server.url)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val act = Robolectric.buildActivity(cls, launch).setup().get()
        Host.pump(app, 2000)
        val root = act.window.decorView
        texts(root).forEach { println("screen: $it") }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
        Host.reset()
        server.shutdown()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
