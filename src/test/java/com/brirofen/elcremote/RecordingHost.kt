/*
 * Acts as a host that records what a viewer sends. start enrols through HostEnroll, opens the host
 * signaling WebSocket with the stored token and waits until the server lists the device online.
 * Direct connect requests get a relay_only error. A relay message opens a RelayClient for that
 * session, which sends a challenge, accepts any auth and appends each received frame to got. Tests
 * read got or keys, set clip and monitors for the replies, and call stop to close both sockets.
 */
package com.brirofen.elcremote

import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostEnroll
import com.brirofen.elcremote.host.RelayClient
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The far side of a session for the tests, where HostService takes no such message (keys, files):
 * this device enrolled as a host on its own signaling socket, answering the relay with a challenge,
 * taking any proof, and recording what the viewer sends as (channel, message).
 */
class RecordingHost(private val platform: String) {
    /**
     * Written from the relay's callbacks and read by tests, hence a copy-on-write list.
     */
    val got = CopyOnWriteArrayList<Pair<Int, JSONObject>>()
    /**
     * Sent back as the clip text whenever the viewer asks with clip_get.
     */
    @Volatile var clip = ""
    /** The monitors its auth_ok reports. */
    @Volatile var monitors: JSONArray = JSONArray().put(JSONObject().put("id", 0).put("w", 1280).put("h", 800).put("primary", true))
    private var relay: RelayClient? = null
    private var ws: WebSocket? = null

    fun start() {
        runBlocking { HostEnroll.ensure() }
        // Built from the server URL and the enrolled token, so ensure must have finished first.
        val url = AppConfig.server.replace("http://", "ws://") + "/ws/host?token=" + HostConfig.token
        ws = Api.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                // Connect requests are answered with an error addressed to their sender and
                // carrying their sid.
                when (m.optString("type")) {
                    "connect" -> webSocket.send(JSONObject().put("type", "error").put("to", m.optString("from"))
                        .put("sid", m.optString("sid")).put("error", "relay_only").toString())
                    "relay" -> open(m.getString("sid"))
                }
            }
        })
        until("host online") { runBlocking { Api.deviceInfo(HostConfig.deviceId) }?.online == true }
    }

    private fun open(sid: String) {
        // A fixed 32-byte nonce of bytes 0 to 31, also sent as both salts in the challenge.
        val nonce = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        // lateinit lets the callbacks refer to r, which is assigned before connect can deliver
        // anything.
        lateinit var r: RelayClient
        // onReady sends the challenge with 1000 iterations and the host key. On auth, onPlain
        // derives keys from the viewer's pub and replies auth_ok without checking any proof.
        // onFrame records each message as (channel, JSON).
        r = RelayClient(sid, onPlain = { text ->
            val m = JSONObject(text)
            if (m.optString("t") == "auth") {
                r.derive(m.getString("pub"), nonce)
                ctrl(JSONObject().put("t", "auth_ok").put("name", "記録ホスト").put("platform", platform).put("layout", "en-US")
                    .put("monitors", monitors)
                    .put("perm", JSONObject().put("files", true)))
            }
        }, onFrame = { ch, _, payload ->
            val m = JSONObject(String(payload))
            got += ch to m
            if (m.optString("t") == "clip_get") ctrl(JSONObject().put("t", "clip").put("text", clip))
        }, onReady = {
            r.sendPlain(JSONObject().put("t", "challenge").put("nonce", nonce).put("auto_salt", nonce).put("fixed_salt", nonce)
                .put("iters", 1000).put("host_pub", r.publicKeyB64).toString())
        }, onClosed = {}, role = "host")
        // Stored before connect so that ctrl and send work once callbacks run.
        relay = r
        r.connect()
    }

    /**
     * Both use relay!!, so they throw if no relay session has opened yet.
     */
    fun ctrl(m: JSONObject) = relay!!.sendJson(RelayClient.CH_CTRL, m.toString())
    fun send(ch: Int, flags: Int, payload: ByteArray) = relay!!.send(ch, flags, payload)

    /** The key events received, as "kd KeyA", "ku KeyA", ... */
    fun keys() = got.filter { it.first == RelayClient.CH_INPUT && it.second.optString("t") in setOf("kd", "ku") }
        .map { "${it.second.getString("t")} ${it.second.getString("code")}" }

    /**
     * Closes the relay session, then the signaling socket with the normal close code 1000.
     */
    fun stop() {
        relay?.close()
        ws?.close(1000, null)
    }
}
