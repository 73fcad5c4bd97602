package de.dalremex.droid

import android.content.Context
import java.util.Locale

/**
 * Sprache der App-Oberfläche (Deutsch oder Englisch).
 *
 * Gespeicherte Sprache aus Prefs; leer ⇒ Systemsprache.
 * [code] liefert das Kürzel der aktuellen Sprache.
 */
object L {
    /**
     * Before init() this follows the system language.
     */
    @Volatile var en: Boolean = Locale.getDefault().language == "en"
        private set

    fun init(c: Context) {
        val code = Prefs.lang(c).ifEmpty { Locale.getDefault().language }
        // Any code other than "en", including other system languages, selects German.
        en = code == "en"
    }

    fun t(de: String, en: String) = if (this.en) en else de

    fun code() = if (en) "en" else "de"

    /** Locale passend zur gewählten Sprache. */
    fun locale(): Locale = if (en) Locale.UK else Locale.GERMANY
}
