package de.dalremex.droid

/**
 * Schalter für die Labs-Edition; in dieser Edition nicht verfügbar.
 */
object LabsEdition {
    /**
     * Compile-time constant, so it cannot be changed at runtime.
     */
    const val AVAILABLE = false
}
