package com.brirofen.elcremote

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto primitives for session authentication: password-derived keys, HMAC proofs
 * and extraction of the DTLS certificate fingerprint that the proofs are bound to.
 */
object Crypto {
    /** PBKDF2-HMAC-SHA256 → 32 bytes. */
    fun pbkdf2(pass: String, salt: ByteArray, iters: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pass.toCharArray(), salt, iters, 256))
            .encoded

    /** HMAC-SHA256 over [msg] keyed by [key]; returned as base64 without line breaks. */
    fun hmacB64(key: ByteArray, msg: ByteArray): String =
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(msg)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** Extract the DTLS certificate fingerprint from an SDP (uppercase hex, no colons). */
    fun fingerprint(sdp: String): String =
        Regex("""a=fingerprint:sha-256 ([0-9A-Fa-f:]+)""")
            .find(sdp)
            ?.groupValues?.get(1)
            ?.replace(":", "")
            ?.uppercase()
            ?: ""

    /**
     * HMACs over `nonce || bindViewer || bindHost`, keyed by [pass] derived with
     * [autoSalt] and with [fixedSalt] respectively.
     */
    fun computeAuth(
        pass: String,
        nonce: ByteArray,
        autoSalt: ByteArray,
        fixedSalt: ByteArray,
        iters: Int,
        bindViewer: String,
        bindHost: String,
    ): Pair<String, String> {
        // The peer must build the same byte order, or the HMACs will not match.
        val msg = nonce + bindViewer.toByteArray(Charsets.UTF_8) + bindHost.toByteArray(Charsets.UTF_8)
        // This runs PBKDF2 twice, each for `iters` rounds. The first result uses the `autoSalt`
        // key and the second the `fixedSalt` key.
        return hmacB64(pbkdf2(pass, autoSalt, iters), msg) to hmacB64(pbkdf2(pass, fixedSalt, iters), msg)
    }

    /**
     * `DEFAULT` decoding also accepts input that contains line breaks.
     */
    fun b64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)
}
