package de.dalremex.droid

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler

/** Sirene auf dem Alarm-Tonkanal, laut bis [stop]. */
object Siren {
    private var tone: ToneGenerator? = null

    @Volatile var playing = false
        private set

    @Synchronized fun start(ctx: Context) {
        if (playing) return
        val am = ctx.getSystemService(AudioManager::class.java)
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            .apply { startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK) }
        playing = true
    }

    @Synchronized fun stop() {
        tone?.release()
        tone = null
        playing = false
    }

    /** Kurzer Warnton zu Beginn der Schonfrist im Selbst-scharf-Modus. */
    fun nudge(ctx: Context) {
        val t = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME / 2)
        t.startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
        Handler(ctx.mainLooper).postDelayed({ t.release() }, 1000)
    }
}
