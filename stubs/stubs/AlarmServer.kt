// Stand-in for the DalreMex alarm server, which commands the phones and is not rebuilt: HTTP under /api
// and the WebSocket hub /ws on okhttp's MockWebServer, on this machine's loopback, all in memory.
// Every answer is computed from the requests it gets. The calls below the HTTP part are what the
// web viewer does (settings, siren test, HQ photo request, removing a guard) and what a run reads.
package stubs

import de.dalremex.droid.BuildConfig
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class AlarmServer(private val googleClientId: String = BuildConfig.GOOGLE_WEB_CLIENT_ID) {
    class Account(val email: String, val password: String?) {
        var lang = ""
        var pin = ""
        var pinFails = 0
        /** The guard add-on is a purchase: unpaid until a test's own call to markPaid. */
        internal var paid = false
        val guards = LinkedHashMap<String, Guard>()
    }

    class Guard(val id: String, val name: String, val kind: String) {
        @Volatile var armed = false
        @Volatile var auto = false
        @Volatile var remoteStart = false
        var settings = JSONObject()
        internal var socket: WebSocket? = null
        /** What the guard sent over the hub (phase, alarm, pos, device), in order. */
        val received = CopyOnWriteArrayList<JSONObject>()
        val online get() = socket != null
    }

    class Event(val id: String, val kind: String, val level: String, val snap: Boolean, val cam: String, val audio: ByteArray) {
        @Volatile var video: ByteArray? = null
        @Volatile var photo: ByteArray? = null
    }

    private class Fault(val path: String, val code: Int, val error: String, var times: Int)

    private val server = MockWebServer()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val nonces = HashSet<String>()
    private val parts = HashMap<String, Array<ByteArray?>>()
    private val hqRequests = HashMap<String, Event>()
    private val faults = ArrayList<Fault>()
    val events = LinkedHashMap<String, Event>()
    private var seq = 0

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): AlarmServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    // ── HTTP ─────────────────────────────────────────────────────────────────
    @Synchronized private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        faults.firstOrNull { it.times > 0 && r.path!!.contains(it.path) }?.let { it.times--; return fail(it.code, it.error) }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = token?.let { tokens[it] }
        if (path == "/ws") return hub(url, me)
        val bytes = r.body.readByteArray()
        val body = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: JSONObject()
        val seg = path.split('/')
        return when {
            path == "/api/auth/register" -> register(body)
            path == "/api/auth/login" -> accounts[body.optString("email").lowercase()]
                ?.takeIf { it.password != null && it.password == body.optString("password") }
                ?.let(::session) ?: fail(401, "invalid_credentials")
            path == "/api/auth/google" -> google(body.optString("idToken"))
                ?.let { session(accounts.getOrPut(it) { Account(it, null) }) } ?: fail(401, "invalid_google_token")
            path == "/api/guard/nonce" -> ok(JSONObject().put("nonce", newId("n").also { nonces.add(it) }))
            me == null -> fail(401, "unauthorized")
            path == "/api/auth/logout" -> { tokens.remove(token); ok() }
            path == "/api/guard/arm" -> arm(me, body)
            path == "/api/guard/remote-optin" -> when {
                body.optString("from") != "device" -> fail(403, "optin_on_device_only")
                else -> me.guards[body.optString("gid")]?.let { it.remoteStart = body.optBoolean("on"); ok() }
                    ?: fail(404, "unknown_target")
            }
            path == "/api/camera/unlock" -> pinCheck(me, body.optString("pin"))?.let { fail(401, it) } ?: ok()
            path == "/api/camera/event" -> newId("e").let { id ->
                events[id] = Event(id, url.queryParameter("kind").orEmpty(), url.queryParameter("level").orEmpty(),
                    url.queryParameter("snap") != "0", url.queryParameter("cam").orEmpty(), bytes)
                ok(JSONObject().put("id", id))
            }
            path.startsWith("/api/camera/event/") && seg.getOrNull(5) == "video" -> {
                val e = events[seg[4]] ?: return fail(404, "not_found")
                if (seg.size == 6) { e.video = bytes; ok() } else chunk(url, "v" + e.id, bytes) { e.video = it }
            }
            path.startsWith("/api/camera/hq/") -> {
                val e = hqRequests[seg[4]] ?: return fail(404, "not_found")
                if (seg.size == 5) { if (isImage(bytes)) { e.photo = bytes; ok() } else fail(400, "invalid_image") }
                else chunk(url, "h" + seg[4], bytes) { e.photo = it }
            }
            path.startsWith("/api/events/") && seg.size == 5 && seg[4] == "photo" ->
                events[seg[3]]?.photo?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                    ?: fail(404, "not_found")
            else -> fail(404, "not_found")
        }
    }

    private fun register(b: JSONObject): MockResponse {
        val email = b.optString("email").trim().lowercase()
        return when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> fail(400, "invalid_email")
            b.optString("password").length < 8 -> fail(400, "weak_password")
            accounts.containsKey(email) -> fail(409, "email_taken")
            else -> session(Account(email, b.optString("password")).also { accounts[email] = it })
        }
    }

    private fun session(a: Account): MockResponse {
        val token = newId("t") + System.nanoTime()
        tokens[token] = a
        return ok(JSONObject().put("token", token).put("user", JSONObject().put("email", a.email).put("lang", a.lang)))
    }

    /** The e-mail of a Google ID token for this server's client id and a nonce it issued (used once). */
    private fun google(token: String): String? {
        val c = GoogleAccount.claims(token) ?: return null
        if (c.optString("aud") != googleClientId || !nonces.remove(c.optString("nonce"))) return null
        return c.optString("email").lowercase()
    }

    private fun arm(me: Account, b: JSONObject): MockResponse {
        if (!me.paid) return fail(403, "feature_not_included")
        val target = b.optString("target")
        val g = me.guards[target.removePrefix("guard:")]?.takeIf { target.startsWith("guard:") }
            ?: return fail(404, "unknown_target")
        val armed = b.optBoolean("armed")
        val device = b.optString("from") == "device"
        // The device itself may disarm without a secret only on unlocking while auto-armed.
        if (!armed && !(device && b.optBoolean("unlock") && (g.auto || !g.armed))) {
            if (device && !g.settings.optBoolean("disarmOnDevice", true)) return fail(403, "disarm_on_device_off")
            val err = when {
                b.has("pin") -> pinCheck(me, b.getString("pin"))
                b.has("password") -> if (me.password != null && b.getString("password") == me.password) null else "invalid_credentials"
                b.has("idToken") -> if (google(b.getString("idToken")) == me.email) null else "invalid_credentials"
                else -> "invalid_credentials"
            }
            if (err != null) return fail(if (err == "pin_locked") 423 else 401, err)
        }
        g.armed = armed
        g.auto = armed && b.optBoolean("auto")
        config(g)
        return ok()
    }

    /** null when [pin] is the account's PIN; after five wrong ones the PIN is locked. */
    private fun pinCheck(me: Account, pin: String): String? {
        if (me.pinFails >= 5) return "pin_locked"
        if (me.pin.isNotEmpty() && pin == me.pin) { me.pinFails = 0; return null }
        me.pinFails++
        return "invalid_credentials"
    }

    /** Keeps part i of n of upload [key]; once all are in, [done] gets them joined. */
    private fun chunk(url: HttpUrl, key: String, bytes: ByteArray, done: (ByteArray) -> Unit): MockResponse {
        val n = url.queryParameter("n")?.toIntOrNull() ?: 0
        val i = url.queryParameter("i")?.toIntOrNull() ?: -1
        if (n <= 0 || i !in 0 until n) return fail(400, "bad_part")
        val all = parts.getOrPut(key + ":" + url.queryParameter("up")) { arrayOfNulls(n) }
        all[i] = bytes
        val complete = all.all { it != null }
        if (complete) done(all.fold(ByteArray(0)) { acc, p -> acc + p!! })
        return ok(JSONObject().put("done", complete))
    }

    private fun isImage(b: ByteArray) = (b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) ||
        (b.size > 8 && b[0] == 0x89.toByte() && String(b, 1, 3) == "PNG")

    // ── Hub ──────────────────────────────────────────────────────────────────
    private fun hub(url: HttpUrl, me: Account?): MockResponse {
        if (me == null || url.queryParameter("role") != "guard") return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            var g: Guard? = null

            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@AlarmServer) {
                if (!me.paid) { webSocket.close(4009, "feature_not_included"); return }
                val name = url.queryParameter("name").orEmpty()
                val guard = me.guards[url.queryParameter("gid")]
                    ?: me.guards.values.firstOrNull { name.isNotEmpty() && it.name == name }
                    ?: run {
                        if (me.guards.size >= 5) { webSocket.close(4006, "too_many"); return }
                        Guard(newId("g"), name.ifEmpty { "Guard ${me.guards.size + 1}" }, url.queryParameter("kind") ?: "guard")
                            .also { me.guards[it.id] = it }
                    }
                guard.socket?.close(4001, "replaced")
                guard.socket = webSocket
                g = guard
                webSocket.send(JSONObject().put("t", "hello").put("gid", guard.id).put("name", guard.name).toString())
                config(guard)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { JSONObject(text) }.getOrNull()?.let { g?.received?.add(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(this@AlarmServer) {
                if (g?.socket === webSocket) g?.socket = null
            }
        })
    }

    private fun config(g: Guard) {
        val paid = accounts.values.any { it.paid && it.guards[g.id] === g }
        g.socket?.send(JSONObject().put("t", "config").put("guard", paid).put("armed", g.armed)
            .put("auto", g.auto).put("settings", g.settings).toString())
    }

    // ── What a run does as the web viewer or the shop, and reads ────────────
    @Synchronized fun account(email: String): Account = accounts.getValue(email.lowercase())

    /** The purchase of the guard add-on; only a test's own call marks an account paid. */
    @Synchronized fun markPaid(email: String) { account(email).paid = true }

    @Synchronized fun setPin(email: String, pin: String) { account(email).pin = pin }

    @Synchronized fun setLang(email: String, lang: String) { account(email).lang = lang }

    @Synchronized fun guards(email: String): List<Guard> = account(email).guards.values.toList()

    /** Changes a guard's settings (keys as GuardSettings.from reads them); the guard gets them at once. */
    @Synchronized fun settings(g: Guard, changes: JSONObject) {
        changes.keys().forEach { g.settings.put(it, changes.get(it)) }
        config(g)
    }

    @Synchronized fun siren(g: Guard, on: Boolean) {
        g.socket?.send(JSONObject().put("t", "siren").put("on", on).toString())
    }

    /** Drops the guard's connection, as a restarting server does; the guard connects again. */
    @Synchronized fun drop(g: Guard) { g.socket?.close(1012, "restart") }

    @Synchronized fun remove(g: Guard) {
        accounts.values.forEach { it.guards.remove(g.id) }
        g.socket?.close(4007, "removed")
    }

    /** A viewer's request for an HQ photo of event [eventId]; returns the request id. */
    @Synchronized fun requestHq(eventId: String): String = newId("q").also { hqRequests[it] = events.getValue(eventId) }

    /** The next [times] requests whose path and query contain [path] fail with [code] and [error]. */
    @Synchronized fun failNext(path: String, code: Int, error: String, times: Int = 1) { faults.add(Fault(path, code, error, times)) }

    private fun newId(prefix: String) = prefix + (++seq)

    private fun ok(j: JSONObject = JSONObject()) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(j.put("ok", true).toString())

    private fun fail(code: Int, error: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(JSONObject().put("ok", false).put("error", error).toString())
}
