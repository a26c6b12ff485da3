/*
 * Carries encrypted channel frames between host and controller over a WebSocket opened through the
 * configured server. Construction creates a fresh EC key pair and publishes its public point;
 * connect opens the socket and routes text to onReady or onPlain. derive must run with the peer's
 * key and a nonce before send succeeds or incoming binary frames are read; until then both are
 * silently ignored. Every listener failure or close path funnels into close, which fires onClosed
 * once.
 */
package com.brirofen.elcremote.host

import android.util.Base64
import com.brirofen.elcremote.Api
import com.brirofen.elcremote.AppConfig
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Controller↔host bulk relay over ELC (the server brokers ciphertext).
 *
 * Binary frames: [12B IV (4B zero | 8B BE counter) | AES-GCM ct] (tag implicit in ct);
 * plaintext = [1B channel | 1B flags | payload]. Key: ECDH(secp256r1) x-coord
 * → HKDF-SHA256(salt=nonce, info="elc-remote-relay-v1|h2v"|"…|v2h") → 32B.
 * The host SENDS h2v and RECEIVES v2h; the controller the reverse.
 *
 * Sender serialization: send() is @Synchronized to keep the counter and
 * wire order in lockstep.
 */
class RelayClient(
    private val sid: String,
    private val onPlain: (String) -> Unit,
    private val onFrame: (channel: Int, flags: Int, payload: ByteArray) -> Unit,
    private val onReady: () -> Unit,
    private val onClosed: () -> Unit,
    private val role: String = "host",                  // "host" | "viewer"
) {
    companion object {
        const val CH_CTRL = 1; const val CH_VIDEO = 2; const val CH_INPUT = 3
        const val CH_FILE = 4; const val CH_AUDIO = 5
        const val FLAG_BINARY = 0x01

        /**
         * Standard extract-then-expand HKDF: an empty salt becomes 32 zero bytes, the PRK is
         * HMAC(salt, secret), and blocks T(i) = HMAC(PRK, T(i-1) | info | i) are concatenated.
         * With len 32 one block suffices; len 40 would take all of T(1) plus the first 8 bytes of
         * T(2).
         */
        fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
            val prk = mac.doFinal(secret)
            val out = ByteArray(len); var t = ByteArray(0); var pos = 0; var i = 1
            while (pos < len) {
                mac.init(SecretKeySpec(prk, "HmacSHA256"))
                mac.update(t); mac.update(info); mac.update(i.toByte())
                t = mac.doFinal(); val n = minOf(t.size, len - pos)
                System.arraycopy(t, 0, out, pos, n); pos += n; i++
            }
            return out
        }

        private fun toBase64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
        /**
         * DEFAULT decoding tolerates line breaks in the input; malformed base64 throws
         * IllegalArgumentException.
         */
        private fun fromBase64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
    }

    val publicKeyB64: String          // uncompressed 65B SEC1, base64
    private val kp: KeyPair
    private var sealKey: SecretKeySpec? = null
    private var openKey: SecretKeySpec? = null
    /**
     * sendCtr is only touched inside the synchronized send; recvCtr only on the socket's listener
     * callbacks.
     */
    private var sendCtr = 0L
    private var recvCtr = 0L
    private var ws: WebSocket? = null
    /**
     * Volatile so a close triggered on the listener thread is seen by other callers and onClosed
     * runs once.
     */
    @Volatile private var closed = false

    init {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec("secp256r1"))
        kp = g.generateKeyPair()
        val pub = kp.public as ECPublicKey
        // BigInteger.toByteArray is signed: a coordinate with its top bit set gives 33 bytes with
        // a leading zero, which is dropped, while one below 2^248 gives 31 bytes and gets one zero
        // byte prepended.
        fun pad32(b: ByteArray) = if (b.size == 32) b else if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
        val x = pad32(pub.w.affineX.toByteArray()); val y = pad32(pub.w.affineY.toByteArray())
        publicKeyB64 = toBase64(byteArrayOf(4) + x + y)
    }

    /**
     * True once derive has installed keys.
     */
    val keyed get() = sealKey != null

    fun connect() {
        val params = StringBuilder("sid=$sid&role=$role")
        // Only the host authenticates the relay with its token.
        if (role == "host") params.append("&token=").append(HostConfig.token)
        val url = AppConfig.server.replace("https://", "wss://").replace("http://", "ws://") +
            "/ws/relay?$params"
        ws = Api.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any text containing relay_ready is treated as the ready signal and is not passed
                // to onPlain.
                if (text.contains("relay_ready")) onReady() else onPlain(text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val b = bytes.toByteArray(); val k = openKey ?: return
                // 28 bytes is the IV plus the 16-byte GCM tag, so shorter frames cannot be valid.
                if (b.size < 12 + 16) return; val iv = b.copyOfRange(0, 12)
                // The peer counts up from zero, so a counter below the next expected one is a frame
                // seen before (resent or reordered) and is dropped.
                val ctr = ByteBuffer.wrap(iv).getLong(4); if (ctr < recvCtr) return
                try {
                    val c = Cipher.getInstance("AES/GCM/NoPadding")
                    c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, iv))
                    val pt = c.doFinal(b, 12, b.size - 12)
                    // Only authenticated frames advance the counter, and forward gaps are
                    // accepted: with recvCtr 5, frame 9 is taken and recvCtr becomes 10, so late
                    // frames 6 to 8 are then dropped.
                    recvCtr = ctr + 1
                    // Plaintext under two bytes is ignored; a channel byte of 0x80 or above
                    // becomes a negative Int here.
                    if (pt.size >= 2) onFrame(pt[0].toInt(), pt[1].toInt(), pt.copyOfRange(2, pt.size))
                } catch (_: Exception) { /* undecryptable frame: drop */ }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { close() }
            // The server closing the relay (the peer left) must be answered for onClosed to come.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { close() }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { close() }
        })
    }

    fun sendPlain(text: String) { ws?.send(text) }

    /**
     * Throws IllegalArgumentException on a key that is not a 65-byte uncompressed point. The curve
     * parameters come from this side's own key, so both points share secp256r1.
     */
    fun derive(peerPubB64: String, nonceB64: String) {
        val peerRaw = fromBase64(peerPubB64)
        require(peerRaw.size == 65 && peerRaw[0].toInt() == 4) { "bad peer key" }
        val x = BigInteger(1, peerRaw.copyOfRange(1, 33)); val y = BigInteger(1, peerRaw.copyOfRange(33, 65))
        val params = (kp.public as ECPublicKey).params
        val peerKey = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(java.security.spec.ECPoint(x, y), params))
        val ka = KeyAgreement.getInstance("ECDH"); ka.init(kp.private); ka.doPhase(peerKey, true)
        val shared = ka.generateSecret()
        val nonce = fromBase64(nonceB64)
        val h2v = hkdf(shared, nonce, "elc-remote-relay-v1|h2v".toByteArray(), 32)
        val v2h = hkdf(shared, nonce, "elc-remote-relay-v1|v2h".toByteArray(), 32)
        val host = role == "host"
        // Both sides derive the same two keys; role picks which seals and which opens, so each
        // side's seal key is the other's open key.
        sealKey = SecretKeySpec(if (host) h2v else v2h, "AES")
        openKey = SecretKeySpec(if (host) v2h else h2v, "AES")
    }

    @Synchronized
    fun send(ch: Int, flags: Int, payload: ByteArray): Boolean {
        val k = sealKey ?: return false
        val w = ws ?: return false
        return try {
            val iv = ByteArray(12)
            // The counter is consumed before encryption, so a failed send skips a value, which the
            // receiver tolerates since it accepts forward jumps.
            ByteBuffer.wrap(iv).putInt(0, 0).putLong(4, sendCtr++) // 4B zero + 8B BE ctr
            // ch and flags keep only their low 8 bits.
            val pt = ByteArray(2 + payload.size); pt[0] = ch.toByte(); pt[1] = flags.toByte()
            System.arraycopy(payload, 0, pt, 2, payload.size)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, iv))
            // doFinal appends the 16-byte tag to the ciphertext; WebSocket.send returns false if
            // the socket is closing or its outgoing queue is full.
            w.send((iv + c.doFinal(pt)).toByteString())
        } catch (_: Exception) { false }
    }

    fun sendJson(ch: Int, json: String) = send(ch, 0, json.toByteArray())

    /**
     * Bytes OkHttp has queued but not yet transmitted, or 0 with no socket.
     */
    val queuedBytes get() = ws?.queueSize() ?: 0L

    /**
     * Closing the socket here can raise onClosing or onClosed, which reenter close and return at
     * the flag check.
     */
    fun close() {
        if (closed) return; closed = true
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null
        onClosed()
    }
}
