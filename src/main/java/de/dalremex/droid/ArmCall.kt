package de.dalremex.droid

/** Scharf stellen (eigener Thread). */
suspend fun ArmCall(activity: MainActivity, target: () -> String?): ApiResult {
    // target() is evaluated only when the call runs, so the current value is used.
    return Api.arm(activity, target(), true)
}
