package de.dalremex.droid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Alarm-Empfang des Betrachters; von aussen wird er hier nur beendet. */
class AlarmService : Service() {
    companion object {
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AlarmService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
