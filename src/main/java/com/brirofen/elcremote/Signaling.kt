package com.brirofen.elcremote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Single shared signaling connection.
object Signaling {
    val myId = MutableStateFlow<String?>(null)
    val online = MutableStateFlow(false)

    private var ws: WebSocket? = null
    private val handlers = ConcurrentHashMap<String, (JSONObject) -> Unit>()
    private var hello: CompletableDeferred<Unit>? = null

    /** Connect (idempotent) and wait for the server's hello with our peer id. */
    suspend fun connect() {
        // Returns at once only when a socket exists and the hello has already delivered an id.
        if (myId.value != null && ws != null) return
        // While a socket is open but unanswered, later callers skip this and await the same hello.
        // The opener awaits its own hello: a failure can reset before newWebSocket has returned.
        var h = hello
        if (ws == null) {
            h = CompletableDeferred<Unit>().also { hello = it }
            val url = AppConfig.server.replace("https://", "wss://").replace("http://", "ws://") + "/ws/viewer"
            ws = Api.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                    if (msg.optString("type") == "hello") {
                        myId.value = msg.optString("id"); online.value = true
                        hello?.complete(Unit); return
                    }
                    // Other messages go to the handler registered for their "sid"; unknown sids
                    // are dropped.
                    handlers[msg.optString("sid")]?.invoke(msg)
                }
                // A socket given up on (its hello timed out) may fail later; it must not reset the
                // connection opened after it, which has a hello of its own.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (hello === h) reset(t) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (hello === h) reset(null) }
            })
        }
        try {
            withTimeout(10_000) { h?.await() }
        } catch (e: Exception) {
            // Timeout or failure tears the socket down so the next connect opens a fresh one.
            reset(e)
            throw e
        }
    }

    private fun reset(t: Throwable?) {
        ws?.cancel(); ws = null; myId.value = null; online.value = false
        // Fails any connect still awaiting hello.
        hello?.completeExceptionally(t ?: IllegalStateException("closed"))
        hello = null
    }

    fun send(m: JSONObject) { ws?.send(m.toString()) }
    fun on(sid: String, h: (JSONObject) -> Unit) { handlers[sid] = h }
    fun off(sid: String) { handlers.remove(sid) }
}
