package de.dalremex.droid

/** Shared live guard state (process-local). */
object GuardStatus {
    /**
     * Each field is volatile on its own: writes show promptly, but a reader may see fields from
     * different updates.
     */
    @Volatile var running = false
    @Volatile var online = false
    @Volatile var armed = false
    @Volatile var licensed = true
    @Volatile var phase = "disarmed"
    @Volatile var siren = false
    @Volatile var name = ""
    @Volatile var message = ""
    @Volatile var endReason = ""
    @Volatile var fix = ""
    @Volatile var disarmOnDevice = true
    @Volatile var lastAlarm = ""
    /** Whether the current arm came from auto-arm. */
    @Volatile var auto = false
}
