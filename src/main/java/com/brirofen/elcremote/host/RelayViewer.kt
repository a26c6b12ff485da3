package com.brirofen.elcremote.host

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.brirofen.elcremote.AppConfig
import com.brirofen.elcremote.BuildConfig
import com.brirofen.elcremote.Quality
import com.brirofen.elcremote.plainText
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * One viewer of this host over the relay: challenges it, checks its passcode proof (AuthGuard
 * counts failures), then derives the session keys and sends it JPEG frames from [hub], and takes its
 * control messages and input.
 */
class RelayViewer(
    override val sid: String,
    private val ctx: Context,
    private val hub: CaptureHub,
    private val onAuthed: (RelayViewer) -> Unit,
    private val onClosed: (RelayViewer) -> Unit,
    private val peers: () -> List<RelayViewer>,
) : ViewerSession, VideoSink {
    companion object {
        private const val TAG = "RelayViewer"
        private const val PART = 60_000
        private const val MAX_QUEUE = 2L * 1024 * 1024
    }

    @Volatile override var viewerName = ""
        private set
    @Volatile override var authed = false
        private set
    val since = System.currentTimeMillis()

    private val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var keys: HostConfig.Keys? = null
    private val relay = RelayClient(sid, ::onPlain, ::onFrameIn, ::onReady, ::close, "host")
    private val closed = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var quality: Quality = AppConfig.quality
    @Volatile private var still: IntArray? = null
    private var lastSent = 0L
    private var seq = 0L

    fun start() = relay.connect()

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun plain(o: JSONObject) = relay.sendPlain(o.toString())
    private fun locked(sec: Int) = plain(JSONObject().put("t", "locked").put("retry_sec", sec))

    private fun onReady() {
        AuthGuard.lockedFor()?.let { locked(it); return }
        val k = HostConfig.keys().also { keys = it }
        plain(JSONObject().put("t", "challenge").put("nonce", b64(nonce)).put("auto_salt", b64(k.autoSalt))
            .put("fixed_salt", b64(k.fixedSalt)).put("iters", 100_000).put("host_pub", relay.publicKeyB64)
            .put("can_ask", false))
    }

    private fun onPlain(text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (m.optString("t") != "auth" || authed) return
        AuthGuard.lockedFor()?.let { locked(it); return }
        val k = keys ?: return
        val pub = m.optString("pub")
        val msg = nonce + pub.toByteArray(Charsets.UTF_8) + relay.publicKeyB64.toByteArray(Charsets.UTF_8)
        fun same(key: ByteArray?, proof: String) = key != null &&
            MessageDigest.isEqual(HostConfig.hmacB64(key, msg).toByteArray(), proof.toByteArray())
        if (!same(k.autoKey, m.optString("a")) && !same(k.fixedKey, m.optString("f"))) {
            val left = AuthGuard.fail()
            if (left == 0) locked(AuthGuard.lockSec) else plain(JSONObject().put("t", "auth_fail").put("remaining", left))
            return
        }
        AuthGuard.success()
        try {
            relay.derive(pub, b64(nonce))
        } catch (e: Exception) {
            Log.w(TAG, "bad viewer key: ${e.message}"); close(); return
        }
        viewerName = m.optString("vname").ifEmpty { "viewer" }
        authed = true
        onAuthed(this)
        relay.sendJson(RelayClient.CH_CTRL, authOk().toString())
        hub.addSink(this)
    }

    private fun authOk(): JSONObject = JSONObject().put("t", "auth_ok").put("name", HostConfig.deviceName)
        .put("platform", "android").put("version", BuildConfig.VERSION_NAME).put("layout", "")
        .put("monitors", JSONArray().put(JSONObject().put("id", 0).put("name", HostConfig.deviceName)
            .put("w", hub.deviceW).put("h", hub.deviceH).put("primary", true)))
        .put("perm", JSONObject().put("input", InputInjector.isConnected()).put("clip", true).put("files", false))
        .put("peers", JSONArray(peers().map {
            JSONObject().put("name", it.viewerName).put("id", it.sid).put("since", it.since).put("self", it === this)
        }))

    private fun onFrameIn(ch: Int, flags: Int, payload: ByteArray) {
        if (!authed) return
        val m = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        when (ch) {
            RelayClient.CH_CTRL -> ctrl(m)
            RelayClient.CH_INPUT -> InputInjector.inject(m)
        }
    }

    private fun ctrl(m: JSONObject) {
        when (m.optString("t")) {
            "quality" -> quality = Quality(m.optInt("fps", quality.fps), m.optDouble("scale", quality.scale),
                m.optInt("q", quality.q), m.optInt("kbps", quality.kbps))
            "keyframe" -> notifyVideoStalled()
            "still" -> { still = intArrayOf(m.optInt("x"), m.optInt("y"), m.optInt("w"), m.optInt("h")); hub.requestFrame() }
            "clip" -> m.optString("text").let { t ->
                main.post { clipboard()?.setPrimaryClip(ClipData.newPlainText("elc-remote", t)) }
            }
            "clip_get" -> main.post {
                val t = clipboard()?.plainText(ctx).orEmpty()
                relay.sendJson(RelayClient.CH_CTRL, JSONObject().put("t", "clip").put("text", t).toString())
            }
        }
    }

    private fun clipboard() = ctx.getSystemService(ClipboardManager::class.java)

    /** A frame from the capture: at most the host's and the viewer's frame rate, or the asked still. */
    override fun onFrame(frame: VideoFrame) {
        if (!authed || closed.get()) return
        val st = still
        val now = System.currentTimeMillis()
        if (st == null) {
            val fps = minOf(HostConfig.fps, quality.fps).coerceAtLeast(1)
            if (now - lastSent < 1000 / fps || relay.queuedBytes > MAX_QUEUE) return
        }
        still = null
        lastSent = now
        val w = frame.buffer.width; val h = frame.buffer.height
        val jpeg = encode(frame.buffer, st) ?: return
        sendVideo(jpeg, w, h, if (st != null) 1 else 0)
    }

    /** JPEG of the frame: a still at full size (cropped when asked), else scaled by the quality. */
    private fun encode(buffer: VideoFrame.Buffer, st: IntArray?): ByteArray? {
        val i420 = buffer.toI420() ?: return null
        try {
            val sw = i420.width; val sh = i420.height
            val crop = st != null && st[2] > 0 && st[3] > 0
            val cx = if (crop) st!![0].coerceIn(0, sw - 1) else 0
            val cy = if (crop) st!![1].coerceIn(0, sh - 1) else 0
            val cw = if (crop) st!![2].coerceAtMost(sw - cx) else sw
            val ch = if (crop) st!![3].coerceAtMost(sh - cy) else sh
            val scale = if (st != null) 1.0 else quality.scale * HostConfig.scalePct / 100.0
            val ow = (cw * scale).toInt().coerceAtLeast(16); val oh = (ch * scale).toInt().coerceAtLeast(16)
            val y = i420.dataY; val u = i420.dataU; val v = i420.dataV
            val px = IntArray(ow * oh)
            for (oy in 0 until oh) {
                val sy = cy + oy * ch / oh
                for (ox in 0 until ow) {
                    val sx = cx + ox * cw / ow
                    val yy = (y.get(sy * i420.strideY + sx).toInt() and 0xff) - 16
                    val uu = (u.get(sy / 2 * i420.strideU + sx / 2).toInt() and 0xff) - 128
                    val vv = (v.get(sy / 2 * i420.strideV + sx / 2).toInt() and 0xff) - 128
                    val r = (1.164f * yy + 1.596f * vv).toInt().coerceIn(0, 255)
                    val g = (1.164f * yy - 0.392f * uu - 0.813f * vv).toInt().coerceIn(0, 255)
                    val b = (1.164f * yy + 2.017f * uu).toInt().coerceIn(0, 255)
                    px[oy * ow + ox] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            val bmp = Bitmap.createBitmap(px, ow, oh, Bitmap.Config.ARGB_8888)
            return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, if (st != null) 95 else quality.q, it) }
                .toByteArray().also { bmp.recycle() }
        } finally {
            i420.release()
        }
    }

    /** `[1][u32 seq][u16 index][u16 count][u16 w][u16 h][u8 flags][JPEG part]` on the video channel. */
    private fun sendVideo(jpeg: ByteArray, w: Int, h: Int, flags: Int) {
        val count = (jpeg.size + PART - 1) / PART
        val s = (seq++).toInt()
        for (i in 0 until count) {
            val off = i * PART; val len = minOf(PART, jpeg.size - off)
            val b = ByteBuffer.allocate(14 + len).put(1.toByte()).putInt(s).putShort(i.toShort()).putShort(count.toShort())
                .putShort(w.toShort()).putShort(h.toShort()).put(flags.toByte()).put(jpeg, off, len)
            relay.send(RelayClient.CH_VIDEO, 0, b.array())
        }
    }

    fun sendAudio(packet: ByteArray) {
        if (authed) relay.send(RelayClient.CH_AUDIO, 0, packet)
    }

    override fun notifyVideoStalled() = hub.requestFrame()

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        authed = false
        hub.removeSink(this)
        relay.close()
        onClosed(this)
    }
}
