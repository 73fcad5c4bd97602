package de.dalremex.droid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SignOut(activity: MainActivity) {
    // Withdraw remote start first, while the session is still logged in.
    withContext(Dispatchers.IO) { RemoteStartReset(activity) }
    CameraService.stop(activity, true)
    GuardService.stop(activity)
    AlarmService.stop(activity)
    withContext(Dispatchers.IO) { LogoutCall(activity) }
    activity.screen = MainActivity.Screen.LOGIN
    activity.render()
}
