// Stand-in for the app's relay server (stubs/server, see README), on okhttp's MockWebServer:
// device enrolment with Ed25519 proof, device lookup and removal, the signaling sockets of viewers
// and hosts, and the relay that pairs the two sides of a session. Tests and the start command run
// it on a free loopback port; the app's server URL points at it.
package com.brirofen.elcremote.stub

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class RelayServer {
    /** A licence text hosts must accept before they may enrol. */
    data class Eula(val version: String, val hash: String, val body: String)

    private class Device(val id: String, val pubkey: String, val token: String, val name: String, val platform: String) {
        @Volatile var host: WebSocket? = null
    }

    private class Relay { var viewer: WebSocket? = null; var host: WebSocket? = null }

    /** Set by the caller that starts the server; null: none. */
    @Volatile var eula: Eula? = null

    private val server = MockWebServer()
    private val rnd = SecureRandom()
    private val devices = ConcurrentHashMap<String, Device>()
    private val viewers = ConcurrentHashMap<String, WebSocket>()
    private val relays = HashMap<String, Relay>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): RelayServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@RelayServer.dispatch(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl ?: return status(400)
        val path = u.encodedPath
        return when {
            path == "/ws/viewer" -> MockResponse().withWebSocketUpgrade(viewerSocket())
            path == "/ws/host" -> devices.values.find { it.token == u.queryParameter("token") }
                ?.let { MockResponse().withWebSocketUpgrade(hostSocket(it)) } ?: status(401)
            path == "/ws/relay" -> relay(u.queryParameter("sid"), u.queryParameter("role"), u.queryParameter("token"))
            path == "/api/v1/enroll" && request.method == "POST" -> enroll(JSONObject(request.body.readUtf8()))
            path == "/api/v1/turn-credentials" && request.method == "POST" ->
                json(JSONObject().put("urls", JSONArray()).put("username", "").put("credential", ""))
            path == "/api/v1/eula" -> eula?.let { json(JSONObject().put("version", it.version).put("hash", it.hash).put("body", it.body)) } ?: status(404)
            path.startsWith("/api/v1/devices/") -> device(path.removePrefix("/api/v1/devices/"), request)
            else -> status(404)
        }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun enroll(b: JSONObject): MockResponse {
        val pub = b.optString("pubkey"); val nonce = b.optString("nonce")
        val signed = "$pub|${b.optString("platform")}|${b.optString("hostname")}|$nonce".toByteArray(Charsets.UTF_8)
        val ok = runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(pub), 0))
                update(signed, 0, signed.size)
                verifySignature(Base64.getDecoder().decode(b.optString("sig")))
            }
        }.getOrDefault(false)
        if (!ok || nonce.isEmpty()) return status(401)
        val e = eula
        if (e != null && (b.optString("eula_version") != e.version || b.optString("eula_hash") != e.hash)) return status(409)
        val d = synchronized(devices) {
            devices.values.find { it.pubkey == pub } ?: Device(newId(), pub, hex(24), b.optString("hostname"), b.optString("platform"))
                .also { devices[it.id] = it }
        }
        return json(JSONObject().put("id", d.id).put("token", d.token))
    }

    private fun device(id: String, r: RecordedRequest): MockResponse {
        val d = devices[id] ?: return status(404)
        return when (r.method) {
            "GET" -> json(JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform).put("online", d.host != null))
            "DELETE" -> if (r.getHeader("Authorization") == "Bearer ${d.token}") {
                devices.remove(id); d.host?.close(1000, "deleted"); status(200)
            } else status(401)
            else -> status(405)
        }
    }

    /** A viewer's signaling socket: messages naming a device go to its host, with the viewer's id. */
    private fun viewerSocket() = object : WebSocketListener() {
        val peer = hex(8)
        override fun onOpen(webSocket: WebSocket, response: Response) {
            viewers[peer] = webSocket
            webSocket.send(JSONObject().put("type", "hello").put("id", peer).toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            val host = devices[m.optString("to")]?.host
            if (host == null) {
                webSocket.send(JSONObject().put("type", "error").put("sid", m.optString("sid")).put("error", "offline").toString())
            } else host.send(m.put("from", peer).toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { viewers.remove(peer) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { viewers.remove(peer) }
    }

    /** A host's signaling socket: the device is online while it is open; messages go to the named viewer. */
    private fun hostSocket(d: Device) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { d.host = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            viewers[m.optString("to")]?.send(text)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (d.host === webSocket) d.host = null }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (d.host === webSocket) d.host = null }
    }

    /** One side of a relayed session; the two sides of a sid are paired and their frames passed on. */
    private fun relay(sid: String?, role: String?, token: String?): MockResponse {
        if (sid.isNullOrEmpty() || (role != "viewer" && role != "host")) return status(400)
        if (role == "host" && devices.values.none { it.token == token }) return status(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            fun other(ws: WebSocket) = synchronized(relays) { relays[sid]?.let { if (it.viewer === ws) it.host else it.viewer } }
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val r = synchronized(relays) {
                    val r = relays.getOrPut(sid) { Relay() }
                    if (role == "viewer") r.viewer = webSocket else r.host = webSocket
                    r.viewer?.let { v -> r.host?.let { h -> v to h } }
                }
                r?.let { (v, h) -> listOf(v, h).forEach { it.send(JSONObject().put("type", "relay_ready").toString()) } }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { other(webSocket)?.send(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { other(webSocket)?.send(bytes) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); end(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { end(webSocket) }
            fun end(ws: WebSocket) {
                val o = other(ws)
                synchronized(relays) { relays.remove(sid) }
                o?.close(1000, "peer left")
            }
        })
    }

    private fun newId(): String {
        while (true) {
            val id = (100_000_000 + rnd.nextInt(900_000_000)).toString()
            if (!devices.containsKey(id)) return id
        }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
