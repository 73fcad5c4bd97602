package de.dalremex.droid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Kamera-Dienst; von aussen wird er hier nur beendet. */
class CameraService : Service() {
    companion object {
        /** Wie GuardService.stop: erst mit Freigabe ist die Kamera nicht mehr gewuenscht. */
        fun stop(ctx: Context, authorized: Boolean = false) {
            if (authorized) Prefs.setCamWanted(ctx, false)
            ctx.stopService(Intent(ctx, CameraService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
