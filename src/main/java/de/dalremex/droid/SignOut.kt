package de.dalremex.droid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SignOut(activity: MainActivity) {
    // Withdraw remote start first, while the session is still logged in. While it is still allowed
    // (RemoteStartReset keeps it after a network error), the session stays and the error is shown.
    val r = withContext(Dispatchers.IO) { RemoteStartReset(activity) }
    if (Prefs.remoteStartOk(activity)) { activity.toast(Api.errorText(r?.error)); return }
    CameraService.stop(activity, true)
    GuardService.stop(activity)
    AlarmService.stop(activity)
    withContext(Dispatchers.IO) { LogoutCall(activity) }
    activity.screen = MainActivity.Screen.LOGIN
    activity.render()
}
