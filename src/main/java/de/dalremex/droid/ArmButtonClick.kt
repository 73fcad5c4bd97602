/*
 * Sends the arm request off the main thread, toasts success or the error, and schedules a redraw
 * either way.
 */
package de.dalremex.droid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ArmButtonClick(activity: MainActivity, target: () -> String?) {
    // target() is evaluated on the IO thread, inside ArmCall.
    val r = withContext(Dispatchers.IO) { ArmCall(activity, target) }
    if (r.ok) activity.toast(L.t("Scharf in wenigen Sekunden – lege das Handy jetzt hin.", "Armed in a few seconds – put the phone down now."))
    else activity.toast(Api.errorText(r.error))
    activity.renderSoon()
}
