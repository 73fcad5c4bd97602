/*
 * Sends the app's requests to the server through OkHttp and turns each response into an ApiResult
 * or a short error text. Authenticated calls carry the stored token as a Bearer header. post,
 * postEvent and postBytes all end in run, which folds the HTTP status, the JSON "ok" flag and any
 * exception into one result, and records the last exception text in lastNetDetail. Sign-in results
 * pass through saveIfOk, which stores the session and language. Video and HQ photo uploads split
 * files into 40 KiB parts that share one upload id, and retry transient errors with growing
 * pauses.
 */
package de.dalremex.droid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP/WS-Client fuer den DalreMex-Server.
 * Eigener Client OHNE Cookie-Jar: die App arbeitet ausschliesslich mit dem
 * Bearer-Token, nicht mit Session-Cookies.
 */
object Api {
    /**
     * The shared client for all request/response calls. A call that does not connect within 15 s,
     * or stalls for 30 s while reading or writing, throws in run and becomes the "network" error.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** WebSocket bleibt beliebig lange offen. */
    val ws: OkHttpClient = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * The content type for every JSON body sent by post.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Builds the URL by plain concatenation, so path must start with "/". The Authorization header
     * is added only when a token is given, which lets the login and register calls go out without
     * one.
     */
    fun post(ctx: Context, path: String, body: JSONObject, token: String? = null): ApiResult {
        val req = Request.Builder()
            .url(Prefs.serverUrl(ctx) + path)
            .post(body.toString().toRequestBody(JSON))
        // The let result is discarded, because header() changes req in place.
        token?.let { req.header("Authorization", "Bearer $it") }
        // Server-Meldungen in der im Handy gewählten Sprache antworten lassen.
        req.header("Cookie", "vc_lang=${L.code()}")
        // Every failure comes back through run as an ApiResult, never as an exception.
        return run(req.build())
    }

    /**
     * Success needs both a 2xx status and a JSON "ok" that is not false. A missing body, a
     * non-JSON body or a missing "ok" all count as ok. For example, 200 with
     * {"ok":false,"error":"busy"} gives error "busy", and 503 with an empty body gives "http_503".
     */
    private fun run(req: Request): ApiResult = try {
        http.newCall(req).execute().use { r ->
            val text = r.body?.string()
            // A body that fails to parse leaves json null instead of failing the call.
            val json = runCatching { JSONObject(text ?: "") }.getOrNull()
            val serverOk = json?.optBoolean("ok", true) ?: true
            if (r.isSuccessful && serverOk) ApiResult(true, json, null)
            else ApiResult(false, json, json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "http_${r.code}")
        }
    } catch (e: Exception) {
        // Shared between threads and read later by the upload code to explain "network". The
        // exception message is cut to 80 characters, e.g. "SocketTimeoutException: timeout".
        lastNetDetail = e.javaClass.simpleName + (e.message?.let { ": " + it.take(80) } ?: "")
        ApiResult(false, null, "network")
    }

    /** Letzter Netzwerk-Fehler als Kurztext (für Diagnose statt nur "Netz"). */
    @Volatile
    var lastNetDetail: String = ""

    /**
     * The register flag only picks the endpoint; both calls send the same body and store the
     * session in the same way.
     */
    fun authenticate(ctx: Context, email: String, password: String, register: Boolean): ApiResult {
        val body = JSONObject().put("email", email).put("password", password).put("device", "Android")
        val r = post(ctx, if (register) "/api/auth/register" else "/api/auth/login", body)
        return saveIfOk(ctx, r)
    }

    /** Anmeldung mit Google-ID-Token. */
    fun authenticateGoogle(ctx: Context, idToken: String): ApiResult {
        val r = post(ctx, "/api/auth/google", JSONObject().put("idToken", idToken).put("device", "Android"))
        return saveIfOk(ctx, r)
    }

    /**
     * Returns r unchanged; the stores are a side effect and run only on success with JSON. An
     * empty token leaves the stored session untouched. A non-empty server language is saved first,
     * then L.init runs again with the new setting.
     */
    private fun saveIfOk(ctx: Context, r: ApiResult): ApiResult {
        val j = r.json
        if (r.ok && j != null) {
            val token = j.optString("token")
            val email = j.optJSONObject("user")?.optString("email") ?: ""
            if (token.isNotEmpty()) Prefs.saveSession(ctx, token, email)
            val srvLang = j.optJSONObject("user")?.optString("lang") ?: ""
            if (srvLang.isNotEmpty()) { Prefs.setLang(ctx, srvLang); L.init(ctx) }
        }
        return r
    }

    /**
     * Makes a server call only if a token is stored, and ignores its result. The local session is
     * cleared even when that call fails.
     */
    fun logout(ctx: Context) {
        Prefs.token(ctx)?.let { post(ctx, "/api/auth/logout", JSONObject(), it) }
        Prefs.clearSession(ctx)
    }

    fun cameraUnlock(ctx: Context, pin: String): ApiResult =
        post(ctx, "/api/camera/unlock", JSONObject().put("pin", pin), Prefs.token(ctx))

    /** Reporter: Ereignis mit Audio (WAV oder leer) hochladen. */
    fun postEvent(
        ctx: Context,
        kind: String,
        level: Float,
        wav: ByteArray?,
        /** Alarm ohne Foto: Audionachweis trotzdem, nur kein Snapshot anfordern. */
        snapOk: Boolean = true,
    ): ApiResult {
        // Without a token this fails locally and nothing is sent.
        val token = Prefs.token(ctx) ?: return ApiResult(false, null, "no_session")
        val cid = Prefs.camId(ctx)
        // Values are added to the query as they are. A Float prints through its Kotlin toString,
        // e.g. 0.5f becomes "level=0.5". snap=0 and cam are added only when they apply.
        val q = "kind=$kind&level=$level" +
            (if (snapOk) "" else "&snap=0") +
            (if (cid.isNotEmpty()) "&cam=$cid" else "")
        val url = Prefs.serverUrl(ctx) + "/api/camera/event?$q"
        // A null wav is sent as an empty body. This call goes straight to run, so unlike post it
        // sets no language cookie.
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .post((wav ?: ByteArray(0)).toRequestBody("application/octet-stream".toMediaType()))
            .build()
        return run(req)
    }

    /** Ein POST mit rohem Binärkörper. */
    private fun postBytes(url: String, token: String, bytes: ByteArray): ApiResult =
        run(
            Request.Builder().url(url)
                .header("Authorization", "Bearer $token")
                .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
                .build()
        )

    /**
     * Nur vorübergehende Fehler werden wiederholt: Netz, Zeitueberschreitung,
     * zu viele Anfragen, Server ausgelastet und 5xx.
     */
    private fun retryable(error: String?) =
        error == "network" ||
            error == "http_408" ||
            error == "http_429" ||
            error == "busy" ||
            (error?.startsWith("http_5") == true)

    /**
     * Video in Teilen hochladen (jeder Teil <=40 KiB).
     * Rueckgabe: null bei Erfolg, sonst Fehlertext.
     */
    fun postEventVideo(ctx: Context, eventId: String, file: File): String? {
        // Returns null on success, otherwise text built with L.t, so callers can show it directly.
        val token = Prefs.token(ctx) ?: return L.t("keine Sitzung", "no session")
        // The whole file is read into memory before any part is sent.
        val bytes = try { file.readBytes() } catch (_: Exception) {
            return L.t("Datei nicht lesbar", "File not readable")
        }
        if (bytes.isEmpty()) return L.t("Datei leer", "File empty")

        val base = Prefs.serverUrl(ctx) + "/api/camera/event/$eventId/video"
        // Ceiling division: a 100000-byte file gives (100000 + 40959) / 40960 = 3 parts of 40960,
        // 40960 and 18080 bytes.
        val total = (bytes.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        // One id is used for all parts, so the server can link the pieces of this upload.
        val up = java.lang.Long.toHexString(System.nanoTime()).takeLast(10)
        // Becomes true only when some part's response has "done": true; all parts succeeding
        // without that flag still counts as incomplete.
        var complete = false

        for (i in 0 until total) {
            val chunk = java.util.Arrays.copyOfRange(
                bytes, i * CHUNK_SIZE, minOf(bytes.size, (i + 1) * CHUNK_SIZE)
            )
            var lastError: String? = "unbekannt"
            // Up to four tries per part. The pauses after tries 0, 1 and 2 are 1000 shl attempt =
            // 1, 2 and 4 s; the last try has no pause.
            for (attempt in 0..3) {
                val r = postBytes("$base/chunk?up=$up&i=$i&n=$total", token, chunk)
                if (r.ok) {
                    lastError = null
                    if (r.json?.optBoolean("done", false) == true) complete = true
                    break
                }
                // Server ohne Chunk-Endpunkt: Datei als Ganzes senden.
                if (i == 0 && attempt == 0 &&
                    (r.error == "not_found" || r.error == "http_404")) {
                    return postEventVideoWhole(token, base, bytes)
                }
                // For network errors the text names the exception recorded by run.
                lastError = if (r.error == "network")
                    "${L.t("Netz", "Network")}: ${lastNetDetail.ifEmpty { L.t("unbekannt", "unknown") }}"
                else r.error
                if (!retryable(r.error)) break
                if (attempt < 3) Thread.sleep(1000L shl attempt)
            }
            // The first part that still fails stops the upload, and later parts are never sent.
            if (lastError != null) {
                return L.t("Teil ${i + 1}/$total: $lastError", "Part ${i + 1}/$total: $lastError")
            }
        }
        return if (complete) null
        else L.t("unvollst\u00e4ndig (Server meldet nicht fertig)",
            "incomplete (server does not report it as finished)")
    }

    /** Fallback fuer Server ohne Chunk-Endpunkt: Datei als Ganzes posten. */
    private fun postEventVideoWhole(token: String, base: String, bytes: ByteArray): String? {
        // Two tries at most. Only a "network" error is retried, after 3 s; any other error is
        // returned at once.
        var last: String? = "unbekannt"
        repeat(2) { attempt ->
            val r = postBytes(base, token, bytes)
            if (r.ok) return null
            last = if (r.error == "network")
                "${L.t("Netz", "Network")}: ${lastNetDetail.ifEmpty { L.t("unbekannt", "unknown") }}"
            else r.error
            if (r.error != "network") return last
            if (attempt == 0) Thread.sleep(3000)
        }
        return last
    }

    /** Teilgroesse beim Hochladen in Teilen. */
    private const val CHUNK_SIZE = 40 * 1024

    /**
     * HQ-Foto hochladen: zuerst als Ganzes, danach in Teilen (parallel, mit
     * Wiederholung). Rueckgabe: null = Erfolg, sonst Fehlertext (wie postEventVideo).
     */
    fun postHqPhoto(
        ctx: Context, req: String, file: File,
    ): String? {
        val token = Prefs.token(ctx) ?: return L.t("keine Sitzung", "no session")
        val bytes = try { file.readBytes() } catch (_: Exception) {
            return L.t("Datei nicht lesbar", "File not readable")
        }
        // Files under 1 KiB are rejected as empty before anything is sent.
        if (bytes.size < 1024) return L.t("Datei leer", "File empty")
        val base = Prefs.serverUrl(ctx) + "/api/camera/hq/$req"

        // 1) Komplett in einem Stueck.
        val single = postBytes(base, token, bytes)
        // A whole-body upload is tried first; parts are used only if it fails with some other
        // error.
        if (single.ok) return null
        // Unbekannte/erledigte Anfrage: kein Sinn, Teile nachzuschieben.
        if (single.error == "not_found" || single.error == "http_404" ||
            single.error == "invalid_image") return single.error

        // 2) Teile parallel hochladen; zurueck kommt der erste Fehler.
        val total = (bytes.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        val up = java.lang.Long.toHexString(System.nanoTime()).takeLast(10)
        // Four threads send the parts at the same time, each with its own retry loop and back-off
        // as in postEventVideo. Pauses block only that thread.
        val service = Executors.newFixedThreadPool(4)
        try {
            // Futures are created in part order, so the loop below reports the failure with the
            // lowest part index, not the earliest in time.
            val futures = (0 until total).map { i ->
                service.submit<String?> {
                    val chunk = java.util.Arrays.copyOfRange(
                        bytes, i * CHUNK_SIZE, minOf(bytes.size, (i + 1) * CHUNK_SIZE)
                    )
                    var last: String? = "unbekannt"
                    for (attempt in 0..3) {
                        val r = postBytes("$base/chunk?up=$up&i=$i&n=$total", token, chunk)
                        // Success leaves the task at once, so code after the loop runs only after
                        // failed tries.
                        if (r.ok) return@submit null
                        last = if (r.error == "network")
                            "${L.t("Netz", "Network")}: ${lastNetDetail.ifEmpty { L.t("unbekannt", "unknown") }}"
                        else r.error
                        if (!retryable(r.error)) break
                        if (attempt < 3) Thread.sleep(1000L shl attempt)
                    }
                    if (last == null) null
                    else L.t("Teil ${i + 1}/$total: $last", "Part ${i + 1}/$total: $last")
                }
            }
            var firstError: String? = null
            // get() waits for every part, so the call returns only when all uploads have ended.
            // Unlike the video upload, no "done" flag is checked here.
            for (f in futures) {
                val err = f.get()
                if (err != null && firstError == null) firstError = err
            }
            return firstError
        } finally {
            // In finally so the pool is shut down even if get() throws.
            service.shutdown()
        }
    }

    /** Ereignisfoto vom Server laden; null bei Fehler. */
    fun fetchEventPhoto(ctx: Context, eventId: String): Bitmap? {
        // Every failure gives null: no token, a non-2xx status, an empty body, an exception, or
        // bytes BitmapFactory cannot decode.
        return try {
            val token = Prefs.token(ctx) ?: return null
            val req = Request.Builder()
                .url(Prefs.serverUrl(ctx) + "/api/events/$eventId/photo")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val bytes = r.body?.bytes() ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Exception) { null }
    }

    fun nonce(ctx: Context): String? {
        // r.ok is not checked; a nonce is taken from any JSON reply where it is non-empty.
        val r = post(ctx, "/api/guard/nonce", JSONObject(), Prefs.token(ctx))
        return r.json?.optString("nonce")?.takeIf { it.isNotEmpty() }
    }

    fun arm(
        ctx: Context, target: String?, armed: Boolean,
        password: String? = null, idToken: String? = null, fromDevice: Boolean = false,
        auto: Boolean = false, unlock: Boolean = false,
    ): ApiResult {
        // With a null target the key is left out, because JSONObject.put with a null value removes
        // the key.
        val body = JSONObject().put("target", target).put("armed", armed)
        if (password != null) {
            // 4-stellig = PIN, sonst Konto-Passwort.
            if (Regex("\\d{4}").matches(password)) body.put("pin", password)
            else body.put("password", password)
        }
        if (idToken != null) body.put("idToken", idToken)
        // Optional fields are sent only when set, so the server sees the flags only when they are
        // true.
        if (fromDevice) body.put("from", "device")
        if (auto) body.put("auto", true)
        if (unlock) body.put("unlock", true)
        return post(ctx, "/api/guard/arm", body, Prefs.token(ctx))
    }

    /**
     * Always marks the request as coming from the device; gid and on are passed through as given.
     */
    fun remoteOptIn(ctx: Context, gid: String, on: Boolean): ApiResult =
        post(
            ctx, "/api/guard/remote-optin",
            JSONObject().put("gid", gid).put("on", on).put("from", "device"),
            Prefs.token(ctx),
        )

    /** Serverseitige Fehlercodes in lesbaren Text. */
    fun errorText(code: String?): String = when (code) {
        "email_taken" -> L.t("Diese E-Mail ist schon registriert.", "This email is already registered.")
        "invalid_email" -> L.t("Bitte eine gültige E-Mail eingeben.", "Please enter a valid email.")
        "weak_password" -> L.t("Das Passwort braucht mindestens 8 Zeichen.", "The password needs at least 8 characters.")
        "registration_closed" -> L.t("Neue Registrierungen sind derzeit geschlossen.", "New registrations are currently closed.")
        "invalid_credentials" -> L.t("E-Mail oder Passwort stimmt nicht.", "Email or password is wrong.")
        "rate_limited" -> L.t("Zu viele Versuche – bitte kurz warten.", "Too many attempts – please wait a moment.")
        "feature_not_included" -> L.t("DalreMex Ultimate ist für dieses Konto nicht freigeschaltet (Konto → Pakete).", "DalreMex Ultimate is not enabled for this account (Account → Add-ons).")
        "google_not_configured" -> L.t("Google-Anmeldung ist auf dem Server noch nicht eingerichtet.", "Google sign-in is not yet set up on the server.")
        "invalid_google_token" -> L.t("Google-Anmeldung fehlgeschlagen.", "Google sign-in failed.")
        "not_phone_owner" -> L.t("Das kann nur der Besitzer dieses Handys.", "Only the owner of this phone can do that.")
        "unknown_target" -> L.t("Dieses Gerät ist beim Server noch nicht bekannt – bitte kurz warten, bis es online ist.", "This device is not yet known to the server – please wait a moment until it is online.")
        "optin_on_device_only" -> L.t("Erlauben geht nur in der App auf dem Handy selbst.", "This can only be allowed in the app on the phone itself.")
        "pin_locked" -> L.t("Die PIN ist nach zu vielen Fehlversuchen vorübergehend gesperrt. Bitte Passwort oder Google nehmen.", "The PIN is temporarily locked after too many wrong attempts. Please use your password or Google.")
        "disarm_on_device_off" -> L.t("Entschärfen am Gerät ist ausgeschaltet – bitte in der Betrachter-Ansicht entschärfen.", "Disarming on the device is switched off – please disarm in the viewer.")
        "network" -> L.t("Keine Verbindung zum Server.", "No connection to the server.")
        else -> L.t("Das hat nicht geklappt ($code).", "That did not work ($code).")
    }
}
