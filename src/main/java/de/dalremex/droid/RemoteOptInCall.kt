/*
 * Sends the remote-start choice for the guard id held in Prefs.
 */
package de.dalremex.droid

/** Remote-Start-Freigabe setzen (eigener Thread). */
suspend fun RemoteOptInCall(activity: MainActivity, on: Boolean): ApiResult {
    return Api.remoteOptIn(activity, Prefs.guardId(activity), on)
}
