package com.brirofen.elcremote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.brirofen.elcremote.host.RelayClient
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/** The device's display name: the system device name, else the model. */
fun deviceDisplayName(ctx: Context): String {
    // Any exception while reading the setting counts as no name.
    val name = runCatching {
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
    }.getOrNull()
    // A blank name also falls back to the model.
    return if (!name.isNullOrBlank()) name else Build.MODEL
}

/** The Android viewer's display name: the configured viewer name, else the device name. */
fun viewerDisplayName(ctx: Context): String =
    AppConfig.viewerName.takeIf { it.isNotBlank() } ?: deviceDisplayName(ctx)

/**
 * One remote session: owns the PeerConnection to a host (with automatic relay fallback).
 * Exposes observable state consumed by the UI.
 */
class RemoteSession(
    internal val ctx: Context,
    val targetId: String,
    @Volatile private var passcode: String,
    initialName: String,
) {
    val sid = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8)

    // --- observable state ---
    val name = MutableStateFlow(initialName)
    val state = MutableStateFlow<SessionState>(SessionState.Connecting)
    val image = MutableStateFlow<Bitmap?>(null)
    val frameSize = MutableStateFlow(0 to 0) // w,h of current frame
    val cursor = MutableStateFlow(0f to 0f)
    val cursorShape = MutableStateFlow("")
    val peers = MutableStateFlow<List<Peer>>(emptyList())
    val perm = MutableStateFlow(Perm())
    val stats = MutableStateFlow(JSONObject())
    val monitors = MutableStateFlow<List<Monitor>>(emptyList())
    val platform = MutableStateFlow("") // host OS
    val hostLayout = MutableStateFlow("") // host keyboard layout
    val hostLayoutName = MutableStateFlow("")
    val hostVersion = MutableStateFlow("") // host app version
    val waitingApproval = MutableStateFlow(false) // waiting for the host to approve an ask
    val canAsk = MutableStateFlow(false) // host allows asking instead of a passcode
    val authMessage = MutableStateFlow("") // feedback shown during authentication
    val clipFromHost = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val fileEvents = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val stills = MutableSharedFlow<ByteArray>(extraBufferCapacity = 4) // complete still frames

    var quality: Quality = AppConfig.quality
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var rememberPasscode = false

    // Relay fallback, used when the direct connection doesn't open. Text goes
    // through the plain-JSON path until the auth handshake installs keys.
    private var relay: RelayClient? = null
    @Volatile internal var relayActive = false
    internal fun fail(msg: String) {
        if (state.value !is SessionState.Closed) state.value = SessionState.Failed(msg)
    }

    val onRelay = MutableStateFlow(false)
    val surfaceMode = MutableStateFlow(false) // true once H.264 frames arrive for surface decoding
    private var decoder: H264Decoder? = null
    private var videoPts = 0L
    val videoTrack = MutableStateFlow<VideoTrack?>(null)
    val monitorMode = MutableStateFlow("single")
    val monitorId = MutableStateFlow(0)

    /** A media track arrived from the PeerConnection.
     *  One funnel for the track callbacks with identical logic. */
    private fun adoptTrack(t: MediaStreamTrack?) {
        val track = t as? VideoTrack ?: return
        Log.i(TAG, "video track received")
        track.setEnabled(true)
        videoTrack.value = track
    }

    internal var pc: PeerConnection? = null
    internal var ctrl: DataChannel? = null
    internal var video: DataChannel? = null
    private var input: DataChannel? = null
    internal var file: DataChannel? = null
    // Frames can arrive out of order; a completed motion frame older than the
    // newest one accepted is dropped.
    private var lastSeq = 0L
    private var pendingChallenge: JSONObject? = null
    private var pendingChallengeRelay = false

    fun start(): Job = scope.launch {
        try {
            Signaling.connect()
            val ice = Api.turnCredentials()
            setup(ice)
        } catch (e: Exception) {
            fail("接続できません: ${e.message}")
        }
    }

    /** Submit a passcode typed by the user (initial connect or wrong-password re-prompt). */
    fun submitPasscode(p: String, remember: Boolean) {
        passcode = p
        rememberPasscode = remember
        authMessage.value = ""
        answerChallenge()
    }

    /** Ask the host for approval instead of entering its passcode. */
    fun askAgain() {
        if (!canAsk.value || state.value is SessionState.Connected) return
        waitingApproval.value = true
        authMessage.value = ""
        sendCtrl(JSONObject().put("t", "ask").put("vname", viewerDisplayName(ctx)))
    }

    internal fun answerChallenge() {
        val ch = pendingChallenge ?: return
        if (passcode.isEmpty()) return // waiting for the user to enter the code
        pendingChallenge = null
        if (pendingChallengeRelay) {
            answerRelayChallenge(ch)
            return
        }
        val p = pc ?: return
        val myFp = Crypto.fingerprint(p.localDescription?.description ?: "")
        val hostFp = Crypto.fingerprint(p.remoteDescription?.description ?: "")
        scope.launch {
            val (auth, fp) = Crypto.computeAuth(
                passcode, Crypto.b64(ch.getString("nonce")),
                Crypto.b64(ch.getString("auto_salt")), Crypto.b64(ch.getString("fixed_salt")),
                ch.optInt("iters", 100000), myFp, hostFp,
            )
            sendCtrl(JSONObject().put("t", "auth").put("a", auth).put("f", fp)
                .put("vname", viewerDisplayName(ctx)))
        }
    }

    private fun setup(ice: IceConfig) {
        val rtc = PeerConnection.RTCConfiguration(
            if (ice.urls.isEmpty()) emptyList() else listOf(
                PeerConnection.IceServer.builder(ice.urls)
                    .setUsername(ice.username ?: "").setPassword(ice.credential ?: "").createIceServer(),
            ),
        )
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        val connection = factory(ctx).createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                Signaling.send(JSONObject().put("type", "ice").put("to", targetId).put("sid", sid)
                    .put("payload", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid)
                        .put("sdpMLineIndex", c.sdpMLineIndex)))
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                if (s == PeerConnection.PeerConnectionState.FAILED
                    || s == PeerConnection.PeerConnectionState.DISCONNECTED
                    || s == PeerConnection.PeerConnectionState.CLOSED
                ) {
                    if (relayActive) return
                    // Failure before the session is connected moves to the relay
                    // straight away, skipping the timeout; a later drop fails the session.
                    if (state.value !is SessionState.Connected) startRelay()
                    else fail("接続が切れました")
                }
            }
            override fun onDataChannel(channel: DataChannel) {}
            override fun onTrack(t: RtpTransceiver) { adoptTrack(t.receiver?.track()) }
            override fun onAddTrack(r: RtpReceiver?, streams: Array<out MediaStream>?) { adoptTrack(r?.track()) }
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
        }) ?: throw IllegalStateException("createPeerConnection failed")
        pc = connection

        val init = DataChannel.Init().apply { ordered = true }
        connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        ctrl = connection.createDataChannel("ctrl", init).also { it.registerObserver(RemoteSessionObserver("ctrl", this)) }
        video = connection.createDataChannel("video", init).also { it.registerObserver(RemoteSessionObserver("video", this)) }
        input = connection.createDataChannel("input", init)
        file = connection.createDataChannel("file", init).also { it.registerObserver(RemoteSessionObserver("file", this)) }

        Signaling.on(sid) { m -> onSignal(m) }
        connection.createOffer(RemoteSessionSetupObserver(connection, this), MediaConstraints())

        // Safety net: if the direct path hasn't connected after 9 s and its
        // control channel isn't open, move over to the relay.
        scope.launch {
            delay(9_000)
            if (state.value !is SessionState.Connected && relay == null &&
                ctrl?.state() != DataChannel.State.OPEN
            ) startRelay()
        }
    }

    fun close() {
        if (state.value is SessionState.Closed) return
        state.value = SessionState.Closed
        Signaling.send(JSONObject().put("type", "bye").put("to", targetId).put("sid", sid))
        Signaling.off(sid)
        runCatching { relay?.close() }
        relay = null
        decoder?.release(); decoder = null
        runCatching { pc?.close() }
        pc = null
        scope.cancel()
    }

    private fun onSignal(m: JSONObject) {
        val p = pc ?: return
        when (m.optString("type")) {
            "answer" -> p.setRemoteDescription(SdpObserverAdapter(),
                SessionDescription(SessionDescription.Type.ANSWER, m.getJSONObject("payload").getString("sdp")))
            "ice" -> {
                val pl = m.optJSONObject("payload") ?: return
                p.addIceCandidate(IceCandidate(pl.optString("sdpMid", "0"), pl.optInt("sdpMLineIndex", 0),
                    pl.optString("candidate")))
            }
            "bye" -> close()
            "error" -> {
                val e = m.optString("error").ifEmpty { m.optJSONObject("payload")?.optString("error") ?: "" }
                if (e == "relay_only") startRelay() // host/peer can't be reached directly
                else fail("エラー: $e")
            }
        }
    }

    // ---- Relay fallback (E2E over the relay) ----

    @Synchronized
    private fun startRelay() {
        if (relay != null || state.value is SessionState.Closed) return
        Log.i(TAG, "falling back to relay")
        // Re-enter the connecting state for the relay handshake.
        state.value = SessionState.Connecting
        onRelay.value = true
        val r = RelayClient(sid, onPlain = { txt ->
                runCatching { JSONObject(txt) }.getOrNull()?.let { onRelayPlain(it) }
            }, onFrame = { ch, flags, body -> onRelayFrame(ch, flags, body) },
            onReady = { }, onClosed = {
                if (relayActive && state.value !is SessionState.Closed) fail("接続が切れました")
                else if (!relayActive) fail("リレーに接続できません")
            }, "viewer")
        relay = r
        r.connect()
        Signaling.send(JSONObject().put("type", "relay").put("to", targetId).put("sid", sid))
    }

    /** Text before the relay handshake completes: the auth challenge; anything else goes to onCtrl. */
    private fun onRelayPlain(m: JSONObject) {
        if (m.optString("t") != "challenge") {
            onCtrl(m)
            return
        }
        val r = relay ?: return
        state.value = SessionState.Authenticating
        val hpub = m.optString("host_pub").ifEmpty { fail("リレーの応答が不正です"); return }
        pendingChallenge = m
        pendingChallengeRelay = true
        handleRelayPlain(r, hpub, m)
    }

    private fun answerRelayChallenge(ch: JSONObject) {
        val r = relay ?: return
        val hpub = ch.optString("host_pub")
        scope.launch {
            try {
                val nonce = Crypto.b64(ch.getString("nonce"))
                val autoSalt = Crypto.b64(ch.getString("auto_salt"))
                val fixedSalt = Crypto.b64(ch.getString("fixed_salt"))
                val iters = ch.optInt("iters", 100000)
                // Channel binding: both session public keys (no SDP when relayed).
                val (auth, fp) = Crypto.computeAuth(passcode, nonce, autoSalt, fixedSalt, iters,
                    r.publicKeyB64, hpub)
                val authJson = JSONObject().put("t", "auth").put("pub", r.publicKeyB64)
                    .put("a", auth).put("f", fp).put("h264", true)
                    .put("vname", viewerDisplayName(ctx))
                r.sendPlain(authJson.toString())
            } catch (e: Exception) {
                Log.e(TAG, "relay auth failed", e)
                fail("リレーの認証に失敗しました: ${e.message}")
            }
        }
    }

    /** Binary frames from the host: same payloads as the three data channels,
     *  framed by channel id. */
    private fun onRelayFrame(ch: Int, flags: Int, payload: ByteArray) {
        when (ch) {
            RelayClient.CH_CTRL -> runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()?.let { onCtrl(it) }
            RelayClient.CH_VIDEO -> onRelayVideo(payload)
            RelayClient.CH_FILE -> if ((flags and RelayClient.FLAG_BINARY) != 0) onFileBinary(payload)
                else runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()?.let { fileEvents.tryEmit(it) }
        }
    }

    private fun onRelayVideo(p: ByteArray) {
        if (p.isEmpty()) return
        when (p[0].toInt()) {
            1 -> onVideo(p) // fragmented frame, same layout as the video channel
            2 -> {
                // H.264 frame: 12-byte header (key flag at 5, frame interval ms at 6,
                // w at 8, h at 10), then the frame data.
                if (p.size <= 12) return
                val key = p[5].toInt() == 1
                val since = u16(p, 6)
                val w = u16(p, 8); val h = u16(p, 10)
                if (w > 0 && h > 0) frameSize.value = w to h
                if (!surfaceMode.value) surfaceMode.value = true
                val dec = decoder ?: return // dropped until a surface is attached
                videoPts += (since.coerceIn(1, 1000) * 1000L)
                dec.feed(p.copyOfRange(12, p.size), key, w, h, videoPts)
            }
        }
    }

    /** Called by the UI when the render surface becomes available. Always
     *  (re)creates the decoder so attaching to an already-streaming session works. */
    fun attachSurface(s: android.view.Surface) {
        decoder?.release()
        decoder = H264Decoder(s)
        videoPts = 0
        // Ask the host for an IDR so playback starts from a decodable frame.
        sendCtrl(JSONObject().put("t", "keyframe"))
    }

    fun detachSurface() {
        decoder?.release(); decoder = null
    }

    private fun observer(label: String) = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}
        override fun onStateChange() {}
        override fun onMessage(buffer: DataChannel.Buffer) {
            val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
            when (label) {
                "ctrl" -> runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.let { onCtrl(it) }
                "video" -> onVideo(bytes)
                "file" -> if (buffer.binary) onFileBinary(bytes)
                    else runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.let { fileEvents.tryEmit(it) }
            }
        }
    }

    private fun sendCtrl(m: JSONObject) {
        val r = relay
        if (r != null) {
            val txt = m.toString()
            // Keys exist once auth completed; the prelude before that rides as text.
            if (r.keyed) r.sendJson(RelayClient.CH_CTRL, txt) else r.sendPlain(txt)
            return
        }
        ctrl?.send(DataChannel.Buffer(ByteBuffer.wrap(m.toString().toByteArray()), false))
    }

    internal fun onCtrl(m: JSONObject) {
        val t0 = m.optString("t"); if (t0 != "stats" && t0 != "cursor") Log.i(TAG, "ctrl <- $t0")
        when (m.optString("t")) {
            "challenge" -> {
                state.value = SessionState.Authenticating
                val p = pc ?: return
                // Verify the host's certificate fingerprint when present.
                val hostFp = Crypto.fingerprint(p.remoteDescription?.description ?: "")
                if (m.has("host_fp") && m.optString("host_fp") != hostFp) {
                    fail("端末の証明書指紋が一致しません(中間者の可能性)"); return
                }
                pendingChallenge = m
                pendingChallengeRelay = false
                if (m.optBoolean("can_ask")) {
                    canAsk.value = true
                    waitingApproval.value = true
                    // Auto-send "ask" first; the passcode field stays as a fallback.
                    sendCtrl(JSONObject().put("t", "ask").put("vname", viewerDisplayName(ctx)))
                }
                answerChallenge() // waits for the passcode if none was entered yet
            }
            "auth_ok" -> {
                waitingApproval.value = false
                authMessage.value = ""
                if (rememberPasscode && passcode.isNotEmpty()) {
                    AppConfig.setPasscodeFor(targetId, passcode)
                }
                name.value = m.optString("name", name.value)
                peers.value = parsePeers(m.optJSONArray("peers"))
                m.optJSONObject("perm")?.let { perm.value = Perm.from(it) }
                platform.value = m.optString("platform")
                hostLayout.value = m.optString("layout")
                hostLayoutName.value = m.optString("layout_name")
                hostVersion.value = m.optString("version")
                val mons = m.optJSONArray("monitors") ?: JSONArray()
                monitors.value = List(mons.length()) { i ->
                    val o = mons.getJSONObject(i)
                    Monitor(o.optInt("id"), o.optString("name"), o.optInt("w"), o.optInt("h"),
                        o.optBoolean("primary"))
                }
                // Seed the frame size from the primary (or first) monitor until
                // the first frame arrives.
                if (frameSize.value.first == 0) {
                    (monitors.value.firstOrNull { it.primary } ?: monitors.value.firstOrNull())
                        ?.let { if (it.w > 0 && it.h > 0) frameSize.value = it.w to it.h }
                }
                state.value = SessionState.Connected
                AppConfig.addRecent(targetId, name.value)
                setQuality(quality)
            }
            "auth_fail" -> {
                val msg = "パスコードが違います(残り ${m.optInt("remaining")} 回)"
                authMessage.value = msg
                if (!waitingApproval.value) fail(msg)
            }
            "locked" -> fail("パスコードを続けて間違えたため、この端末は接続を受け付けません(あと ${(m.optInt("retry_sec") + 59) / 60} 分)")
            "denied" -> {
                waitingApproval.value = false
                val why = m.optString("why").ifEmpty { "相手に断られました" }
                // A timeout keeps the prompt open; other denials fail while no
                // challenge is pending and a passcode was entered.
                authMessage.value = why
                if (m.optBoolean("timeout")) { /* stays on the prompt, not Connected */ }
                else if (state.value !is SessionState.Connected && pendingChallenge == null && passcode.isNotEmpty()) fail(why)
            }
            "cursor" -> { cursor.value = m.optDouble("x").toFloat() to m.optDouble("y").toFloat()
                if (m.has("shape")) cursorShape.value = m.optString("shape") }
            "perm" -> perm.value = Perm.from(m)
            "peers" -> peers.value = parsePeers(m.optJSONArray("peers"))
            "stats" -> stats.value = m
            "clip" -> {
                val text = m.optString("text")
                if (text.isNotEmpty()) scope.launch { clipFromHost.emit(text) }
            }
        }
    }

    private fun parsePeers(arr: JSONArray?): List<Peer> {
        if (arr == null) return emptyList()
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Peer(o.optString("name"), o.optString("id"), o.optLong("since"), o.optBoolean("self"))
        }
    }

    /** Switch the captured monitor mode and id. */
    fun selectMonitor(mode: String, id: Int) {
        monitorMode.value = mode; monitorId.value = id
        sendCtrl(JSONObject().put("t", "select").put("mode", mode).put("id", id))
    }

    fun setQuality(q: Quality) { quality = q; sendCtrl(q.toJson().put("t", "quality")) }
    // Explicit still request. A zero region means the whole captured area;
    // otherwise x/y/w/h select a crop.
    fun requestStill(x: Int = 0, y: Int = 0, w: Int = 0, h: Int = 0) =
        sendCtrl(JSONObject().put("t", "still").put("x", x).put("y", y).put("w", w).put("h", h))

    fun sendClip(text: String) { sendCtrl(JSONObject().put("t", "clip").put("text", text)) }
    fun requestClip() { sendCtrl(JSONObject().put("t", "clip_get")) }

    /** Fetch the host clipboard: start waiting for the reply, ask for it, then
     *  await it with a timeout (cancels the waiter). Returns null on timeout. */
    suspend fun fetchClip(timeoutMs: Long = 4000): String? = coroutineScope {
        val deferred = async { awaitClip() }
        requestClip()
        withTimeoutOrNull(timeoutMs) { deferred.await() }
            .also { if (it == null) deferred.cancel() }
    }

    fun sendInput(e: JSONObject) {
        if (state.value !is SessionState.Connected) return
        val r = relay
        if (r != null) {
            r.sendJson(RelayClient.CH_INPUT, e.toString())
            return
        }
        input?.send(DataChannel.Buffer(ByteBuffer.wrap(e.toString().toByteArray()), false))
    }

    fun sendFile(e: JSONObject) {
        val r = relay
        if (r != null) {
            r.sendJson(RelayClient.CH_FILE, e.toString())
            return
        }
        file?.send(DataChannel.Buffer(ByteBuffer.wrap(e.toString().toByteArray()), false))
    }

    private val downloads = HashMap<Long, MutableList<ByteArray>>()
    fun takeDownload(id: Long): ByteArray? {
        val parts = downloads.remove(id) ?: return null
        return java.io.ByteArrayOutputStream().also { b -> parts.forEach { b.write(it) } }.toByteArray()
    }

    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xff) shl 24) or ((b[o + 1].toLong() and 0xff) shl 16) or
            ((b[o + 2].toLong() and 0xff) shl 8) or (b[o + 3].toLong() and 0xff)

    private class Partial(count: Int, val w: Int, val h: Int, val flags: Int) {
        val parts = arrayOfNulls<ByteArray>(count); var got = 0
    }
    private val partial = HashMap<Long, Partial>()

    private fun u16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)

    internal fun onVideo(b: ByteArray) {
        if (b.size < 14) return
        when (b[0].toInt()) {
            2 -> return // not a fragmented frame
            1 -> Unit // fragmented frame
            else -> return
        }
        val seq = u32(b, 1); val idx = u16(b, 5); val count = u16(b, 7)
        val w = u16(b, 9); val h = u16(b, 11); val flags = b[13].toInt()
        val p = partial.getOrPut(seq) { Partial(count, w, h, flags) }
        if (idx >= p.parts.size) return
        p.parts[idx] = b.copyOfRange(14, b.size)
        p.got++
        if (p.got < count) return
        partial.remove(seq)
        partial.keys.filter { it < seq }.forEach { partial.remove(it) } // drop superseded (newer complete frame wins)
        // Flag bit 1 = on-demand still frame.
        val still = (flags and 1) == 1
        // Only motion frames are time-ordered; stills are never dropped as old.
        if (!still) {
            if (seq < lastSeq) return
            lastSeq = seq
        }
        val jpeg = java.io.ByteArrayOutputStream().also { b -> p.parts.forEach { if (it != null) b.write(it) } }.toByteArray()
        if (still) {
            stills.tryEmit(jpeg)
            return
        }
        // Decode off the data-channel thread.
        scope.launch(Dispatchers.IO) { showVideoFrame(jpeg, w, h) }
    }

    internal fun onFileBinary(b: ByteArray) {
        if (b.size < 9 || b[0].toInt() != 2) return
        downloads.getOrPut(u32(b, 1)) { mutableListOf() }.add(b.copyOfRange(9, b.size))
    }

    companion object {
        private const val TAG = "RemoteSession"
        @Volatile private var egl: EglBase? = null
        @Volatile private var factory: PeerConnectionFactory? = null

        fun eglBase(): EglBase = egl ?: synchronized(this) {
            egl ?: EglBase.create().also { egl = it }
        }

        fun factory(ctx: Context): PeerConnectionFactory = factory ?: synchronized(this) {
            factory ?: run {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions())
                PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase().eglBaseContext))
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase().eglBaseContext, true, true))
                    .createPeerConnectionFactory().also { factory = it }
            }
        }
    }
}
