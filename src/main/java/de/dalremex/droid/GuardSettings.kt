/*
 * Holds guard configuration parsed from a JSON object and decides, for each signal kind, whether
 * that signal is enabled and which action it triggers. from() reads the stored keys, falls back to
 * the defaults for missing values, clamps numbers to fixed ranges and replaces unrecognised mode
 * strings. reaction() combines the master mode with the per-signal overrides, and enabled() maps
 * the same kind names onto the boolean switches.
 */
package de.dalremex.droid

import org.json.JSONObject

/** Per signal: only "silent"/"siren" override; anything else follows the
 *  device's master mode (auto). */
data class GuardSettings(
    val mode: String = "off",        // master: "off" | "silent" | "siren"
    val sensitivity: Int = 5,        // 1 .. 10
    val armDelay: Int = 25,          // seconds
    val quietSeconds: Int = 25,      // seconds
    val motion: Boolean = true,      // enable per signal
    val moved: Boolean = true,
    val unplug: Boolean = true,
    val covered: Boolean = false,
    val reactMotion: String = "auto",
    val reactMoved: String = "auto",
    val reactUnplug: String = "auto",
    val reactCovered: String = "auto",
    val disarmOnDevice: Boolean = true,
    val gpsMovingSec: Int = 10,        // GPS interval while moving (s)
    val gpsIdleMin: Int = 5,           // GPS interval while not moving (min)
    val autoArmMin: Int = 0,           // minutes, 0 = off
    val graceSec: Int = 12,
) {
    /** Effective action: "off" | "silent" | "siren". A master "off" wins;
     *  otherwise a per-signal "silent"/"siren" wins over the master mode. */
    fun reaction(kind: String): String {
        // A master "off" returns before any override is read, so even a "siren" override stays
        // silent while off.
        if (mode == "off") return "off"
        // The kind "tamper" reads the motion override, and unknown kinds fall to "auto" and so
        // take the master mode.
        val r = when (kind) {
            "tamper" -> reactMotion
            "unplug" -> reactUnplug
            "moved" -> reactMoved
            "covered" -> reactCovered
            else -> "auto"
        }
        // Example: with mode "silent" and reactMoved "siren", "moved" gives "siren"; with
        // reactMoved "auto" it gives "silent".
        return when (r) {
            "silent", "siren" -> r
            else -> mode
        }
    }

    /**
     * Unknown kinds count as enabled.
     */
    fun enabled(kind: String): Boolean = when (kind) {
        "tamper" -> motion
        "unplug" -> unplug
        "moved" -> moved
        "covered" -> covered
        else -> true
    }

    companion object {
        /**
         * Any stored value other than "silent" or "siren" becomes "auto", so reaction only ever
         * sees those three strings.
         */
        private fun JSONObject.react(key: String): String =
            optString(key, "auto").takeIf { it == "silent" || it == "siren" } ?: "auto"

        /**
         * A null object yields all defaults. Out-of-range numbers are clamped rather than
         * rejected, so tamperSensitivity 15 becomes 10 and tamperArmDelay -3 becomes 0. JSON keys
         * differ from the field names, for example graceSec is read from "autoGraceSec".
         */
        fun from(j: JSONObject?): GuardSettings {
            val d = GuardSettings()
            if (j == null) return d
            return GuardSettings(
                mode = j.optString("tamperMode", d.mode).takeIf { it == "off" || it == "silent" || it == "siren" } ?: d.mode,
                sensitivity = j.optInt("tamperSensitivity", d.sensitivity).coerceIn(1, 10),
                armDelay = j.optInt("tamperArmDelay", d.armDelay).coerceIn(0, 120),
                quietSeconds = j.optInt("tamperQuietSeconds", d.quietSeconds).coerceIn(5, 300),
                motion = j.optBoolean("tamperMotion", d.motion),
                moved = j.optBoolean("tamperMoved", d.moved),
                unplug = j.optBoolean("tamperUnplug", d.unplug),
                covered = j.optBoolean("tamperCovered", d.covered),
                reactMotion = j.react("reactMotion"),
                reactMoved = j.react("reactMoved"),
                reactUnplug = j.react("reactUnplug"),
                reactCovered = j.react("reactCovered"),
                disarmOnDevice = j.optBoolean("disarmOnDevice", d.disarmOnDevice),
                gpsMovingSec = j.optInt("gpsMovingSec", d.gpsMovingSec).coerceIn(5, 60),
                gpsIdleMin = j.optInt("gpsIdleMin", d.gpsIdleMin).coerceIn(1, 60),
                autoArmMin = j.optInt("autoArmMin", d.autoArmMin).coerceIn(0, 120),
                graceSec = j.optInt("autoGraceSec", d.graceSec).coerceIn(3, 60),
            )
        }
    }
}
