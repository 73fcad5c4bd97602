package de.dalremex.droid

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * WebSocket-Verbindung zum Hub mit role=cam|viewer.
 * Text = Control-Nachrichten (JSON), Binary = Frames.
 *
 * Close-Codes:
 *  4001 = replaced (Session durch Nachfolger ersetzt → beenden, kein Reconnect),
 *  4006, 4007, 4008, 4009 → beenden endgültig ohne Reconnect.
 * 401 beim Upgrade → onAuthFailed, kein Reconnect.
 * Alle anderen Codes → Reconnect mit wachsender Pause. Der Hub meldet nur semantische
 * Ereignisse; WAS gezeigt wird entscheidet der jeweilige Screen.
 */
class Hub(
    private val ctx: Context,
    private val role: String,
    private val listener: Listener,
    private val query: () -> String = { "" }
) {
    interface Listener {
        fun onOpen() {}
        fun onClosed() {}
        fun onText(msg: JSONObject) {}
        fun onBinary(data: ByteArray) {}
        fun onReplaced() {}      // 4001: Verbindung endgültig beenden
        fun onRejected(code: Int) {} // 4006/4007/4008/4009: endgültig abgelehnt
        fun onAuthFailed() {}    // kein Token oder 401 beim Upgrade
    }

    // Volatile because the socket callbacks set it on the OkHttp thread while senders read it from
    // other threads.
    @Volatile var open = false
        private set

    private var ws: WebSocket? = null
    private var attempt = 0
    // Counts connect() calls: callbacks of a socket from an earlier one, such as the close that
    // stop() started arriving after the next start(), are ignored.
    @Volatile private var generation = 0
    private var stopped = true
    private val main = Handler(Looper.getMainLooper())

    // Clears the stop flag first, because connect() returns at once while stopped.
    fun start() { stopped = false; connect() }

    fun stop() {
        // Set before close() so the onClosed that close(1000) triggers reaches retry() but returns
        // without reconnecting.
        stopped = true
        // Also drops a reconnect already scheduled by retry().
        main.removeCallbacksAndMessages(null)
        ws?.close(1000, "bye")
        ws = null
        open = false
    }

    fun sendText(obj: JSONObject) { ws?.send(obj.toString()) }

    fun sendBinary(data: ByteArray) {
        val s = ws ?: return
        // Frames are dropped, not queued, while the socket is not open.
        if (!open) return
        // Frames verwerfen, solange die Sendewarteschlange voll ist
        if (s.queueSize() < 1_000_000) s.send(data.toByteString(0, data.size))
    }

    private fun connect() {
        if (stopped) return
        // Without a token no retry is scheduled, so connecting resumes only through another
        // start().
        val token = Prefs.token(ctx) ?: run {
            listener.onAuthFailed(); return
        }
        // Turns http into ws and https into wss.
        val base = Prefs.serverUrl(ctx).replaceFirst("http", "ws")
        // query() is appended verbatim, so it must be empty or start with "&".
        val url = "$base/ws?role=$role${query()}"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()

        val gen = ++generation
        ws = Api.ws.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen != generation) return
                // A successful handshake resets the backoff to its first step.
                attempt = 0
                // onOpen can come before newWebSocket has returned, so the socket is stored here too:
                // what onOpen sends must not go to the closed one.
                ws = webSocket
                open = true
                listener.onOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that does not parse as a JSON object is dropped.
                try { listener.onText(JSONObject(text)) } catch (e: Exception) { /* ignorieren */ }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                listener.onBinary(bytes.toByteArray())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so the handshake completes and onClosed follows.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != generation) return
                open = false
                listener.onClosed()
                when (code) {
                    4001 -> { stopped = true; listener.onReplaced() }
                    4006, 4007, 4008, 4009 -> {
                        stopped = true
                        listener.onRejected(code)
                    }
                    else -> retry()
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (gen != generation) return
                open = false
                listener.onClosed()
                // Only a 401 on the upgrade stops reconnecting; every other failure retries.
                if (response?.code == 401) { stopped = true; listener.onAuthFailed(); return }
                retry()
            }
        })
    }

    private fun retry() {
        if (stopped) return
        // Attempts 1 to 5 and later wait 2 s, 4 s, 8 s, 16 s, then 30 s, because 32 s is capped.
        attempt++
        val delay = minOf(30_000L, 1000L shl minOf(attempt, 5))
        // The reconnect runs on the main thread.
        main.postDelayed({ connect() }, delay)
    }
}
