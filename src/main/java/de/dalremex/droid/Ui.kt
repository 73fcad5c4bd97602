package de.dalremex.droid

import android.content.Context

object Ui {
    /** Dichteunabhaengige Pixel in Bildschirmpixel. */
    fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
