/*
 * Keeps the app's session, server address, language and camera/guard settings in one private
 * SharedPreferences file, each under a fixed key with a default when absent. Every write goes
 * through apply, which updates the in-memory values at once and saves them asynchronously. The
 * camera and guard setters clear a stored ID whenever the name or kind changes. The query builders
 * turn the current values into URL-encoded "&key=value" fragments meant to be appended to a URL
 * that already has a query.
 */
package de.dalremex.droid

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder

object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("vc", Context.MODE_PRIVATE)
    fun token(c: Context) = sp(c).getString("token", null)
    fun email(c: Context) = sp(c).getString("email", null)
    fun saveSession(c: Context, token: String, email: String) =
        sp(c).edit().putString("token", token).putString("email", email).apply()
    fun lang(c: Context) = sp(c).getString("lang", "") ?: ""
    /**
     * Any value other than "en" or "de" is stored as "", the same value lang returns when nothing
     * was ever set.
     */
    fun setLang(c: Context, l: String) =
        sp(c).edit().putString("lang", if (l == "en" || l == "de") l else "").apply()
    /**
     * Only credentials and the viewer and remote-start flags are reset; server URL, language,
     * camera and guard settings survive a logout.
     */
    fun clearSession(c: Context) = sp(c).edit().remove("token").remove("email")
        .putBoolean("viewerActive", false).putBoolean("remoteStartOk", false).apply()
    // Standard-Server, sofern nicht ueberschrieben; ohne abschliessenden Schraegstrich.
    fun serverUrl(c: Context) = (sp(c).getString("serverUrl", null)
        ?.takeIf { it.isNotBlank() } ?: "https://app.service.example").trimEnd('/')
    /**
     * Only surrounding whitespace is removed here; a blank value makes serverUrl fall back to its
     * default, and trailing slashes are stripped when read.
     */
    fun setServerUrl(c: Context, url: String) =
        sp(c).edit().putString("serverUrl", url.trim()).apply()
    // Standard: an.
    fun alarmListenerEnabled(c: Context) = sp(c).getBoolean("alarmListener", true)
    fun setAlarmListenerEnabled(c: Context, on: Boolean) =
        sp(c).edit().putBoolean("alarmListener", on).apply()
    fun camId(c: Context) = sp(c).getString("camId", "") ?: ""
    fun camName(c: Context) = sp(c).getString("camName", "") ?: ""
    fun setCam(c: Context, id: String, name: String) =
        sp(c).edit().putString("camId", id).putString("camName", name).apply()
    // Nur ein GEAENDERTER Name setzt die Kamera-ID zurueck; derselbe Name nicht.
    fun setCamNameInput(c: Context, name: String) {
        // Trimming before the comparison means "Flur " entered over a stored "Flur" counts as
        // unchanged and keeps the camera ID.
        val n = name.trim()
        if (n != camName(c)) {
            sp(c).edit().putString("camName", n).putString("camId", "").apply()
        }
    }
    /**
     * Empty values are left out, so with no ID and the name "Flur 1" the result is "&name=Flur+1",
     * because URLEncoder turns a space into '+'; with nothing stored it returns "".
     */
    fun camQuery(c: Context): String {
        val q = fun(s: String) = URLEncoder.encode(s, "UTF-8")
        return (if (camId(c).isNotEmpty()) "&cam=" + q(camId(c)) else "") +
            (if (camName(c).isNotEmpty()) "&name=" + q(camName(c)) else "")
    }
    fun guardId(c: Context) = sp(c).getString("guardId", "") ?: ""
    fun guardName(c: Context) = sp(c).getString("guardName", "") ?: ""
    fun setGuard(c: Context, id: String, name: String) =
        sp(c).edit().putString("guardId", id).putString("guardName", name).apply()
    /**
     * Same rule as for the camera: only a changed trimmed name clears the guard ID.
     */
    fun setGuardNameInput(c: Context, name: String) {
        val n = name.trim()
        if (n != guardName(c)) {
            sp(c).edit().putString("guardName", n).putString("guardId", "").apply()
        }
    }
    // `kind=phone` wird nur bei der Art "phone" angehaengt.
    fun guardQuery(c: Context): String {
        val q = fun(s: String) = URLEncoder.encode(s, "UTF-8")
        return (if (guardId(c).isNotEmpty()) "&gid=" + q(guardId(c)) else "") +
            (if (guardName(c).isNotEmpty()) "&name=" + q(guardName(c)) else "") +
            (if (guardKind(c) == "phone") "&kind=phone" else "")
    }
    // "guard" (Standard) oder "phone".
    fun guardKind(c: Context) = sp(c).getString("guardKind", "guard") ?: "guard"
    // Ein Wechsel der Art setzt ID und Name zurueck.
    fun setGuardKind(c: Context, kind: String) {
        if (kind != guardKind(c)) {
            sp(c).edit().putString("guardKind", kind)
                .putString("guardId", "").putString("guardName", "").apply()
        }
    }
    /**
     * Takes the prefix from L.t plus the part of the email before '@', trims it and cuts it to 30
     * characters; with no email only the trimmed prefix remains.
     */
    fun phoneNameSuggestion(c: Context) =
        (L.t("Handy ", "Phone ") + (email(c) ?: "").substringBefore('@')).trim().take(30)
    fun camWanted(c: Context) = sp(c).getBoolean("camWanted", false)
    fun setCamWanted(c: Context, on: Boolean) = sp(c).edit().putBoolean("camWanted", on).apply()
    fun guardWanted(c: Context) = sp(c).getBoolean("guardWanted", false)
    fun setGuardWanted(c: Context, on: Boolean) = sp(c).edit().putBoolean("guardWanted", on).apply()
    fun remoteStartOk(c: Context) = sp(c).getBoolean("remoteStartOk", false)
    fun setRemoteStartOk(c: Context, on: Boolean) =
        sp(c).edit().putBoolean("remoteStartOk", on).apply()
    fun discreet(c: Context) = sp(c).getBoolean("discreet", false)
    fun setDiscreet(c: Context, on: Boolean) = sp(c).edit().putBoolean("discreet", on).apply()
    fun mutedUntil(c: Context) = sp(c).getLong("mutedUntil", 0L)
    fun setMutedUntil(c: Context, t: Long) =
        sp(c).edit().putLong("mutedUntil", t).apply()
    /**
     * The default of 0 means never muted, and storing any past time unmutes at once.
     */
    fun muted(c: Context) = System.currentTimeMillis() < mutedUntil(c)
    fun viewerActive(c: Context) =
        sp(c).getBoolean("viewerActive", false)
    fun setViewerActive(c: Context, on: Boolean) =
        sp(c).edit().putBoolean("viewerActive", on).apply()
}
