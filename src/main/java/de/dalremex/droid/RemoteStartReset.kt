package de.dalremex.droid

/** Ausloggen: Remote-Start nie hinterlassen – zurückziehen, solange wir eingeloggt sind. */
suspend fun RemoteStartReset(activity: MainActivity): ApiResult? {
    // Returns the withdrawal's result, or null when remote start was not allowed. After a network
    // error the local flag stays, since the caller then stays signed in and can try again.
    val r = if (Prefs.remoteStartOk(activity)) Api.remoteOptIn(activity, Prefs.guardId(activity), false) else null
    if (r?.error != "network") Prefs.setRemoteStartOk(activity, false)
    return r
}
