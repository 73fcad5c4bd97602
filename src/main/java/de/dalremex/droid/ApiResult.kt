package de.dalremex.droid

import org.json.JSONObject

/** Ergebnis eines Server-Aufrufs: [json] ist der gelesene Koerper, [error] der Fehlercode. */
data class ApiResult(val ok: Boolean, val json: JSONObject?, val error: String?)
