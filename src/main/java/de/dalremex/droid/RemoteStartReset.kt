package de.dalremex.droid

/** Ausloggen: Remote-Start nie hinterlassen – zurückziehen, solange wir eingeloggt sind. */
suspend fun RemoteStartReset(activity: MainActivity) {
    // The result is ignored, and the local flag is cleared regardless.
    if (Prefs.remoteStartOk(activity)) Api.remoteOptIn(activity, Prefs.guardId(activity), false)
    Prefs.setRemoteStartOk(activity, false)
}
