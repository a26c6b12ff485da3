/*
 * Keeps the host's persistent state in one private preferences file: an Ed25519 identity built
 * from a stored random seed, the server-assigned id and token, stream settings, and passcode
 * material. init must run before any property is read. On first run it creates the seed and an
 * auto passcode. The passcodes are stretched with PBKDF2, keys() hands out the keys that the
 * current mode allows, and hmacB64 computes a MAC with any given key. forgetIdentity removes the
 * seed, so the next init creates a new identity.
 */
package com.brirofen.elcremote.host

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64

import com.brirofen.elcremote.AppConfig

import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/** Persisted host settings: Ed25519 identity seed, device token, passcode config, stream tuning. */
object HostConfig {
    private lateinit var prefs: SharedPreferences
    private val rnd = SecureRandom()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("elc-remote-host", Context.MODE_PRIVATE)
        // Generate the Ed25519 identity seed once.
        if (seedB64 == null) {
            // Runs only when no seed is stored, so the public key stays the same across restarts.
            val seed = ByteArray(32)
            rnd.nextBytes(seed) // Ed25519 private key == raw 32-byte seed
            prefs.edit().putString("seed", toBase64(seed)).apply()
        }
        // This also runs after forgetIdentity, because that call removes auto_pass.
        if (autoPasscode.isEmpty()) rotateAutoPasscode()
    }

    private fun toBase64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun fromBase64(s: String) = Base64.decode(s, Base64.DEFAULT)

    // --- identity ---
    private val seedB64: String? get() = prefs.getString("seed", null)
    /**
     * The !! throws when no seed is stored, for example after forgetIdentity and before the next
     * init.
     */
    private val seed: ByteArray get() = fromBase64(seedB64!!)
    /**
     * Rebuilds the private key from the seed on every access. Offset 0 reads the 32 seed bytes.
     */
    private val privKey: Ed25519PrivateKeyParameters get() = Ed25519PrivateKeyParameters(seed, 0)
    /**
     * The 32-byte public key encodes to 44 base64 characters.
     */
    val publicKeyB64: String get() = toBase64(privKey.generatePublicKey().encoded)
    fun sign(msg: ByteArray): String {
        // Creates a new signer for each call, so calls share no signer state.
        val s = Ed25519Signer(); s.init(true, privKey); s.update(msg, 0, msg.size)
        return toBase64(s.generateSignature())
    }

    // --- server assignment ---
    var deviceId: String
        get() = prefs.getString("id", "") ?: ""
        set(v) = prefs.edit().putString("id", v).apply()
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()
    var deviceName: String
        get() = prefs.getString("name", Build.MODEL) ?: Build.MODEL
        set(v) = prefs.edit().putString("name", v).apply()

    // --- toggles & tuning ---
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) = prefs.edit().putBoolean("enabled", v).apply()
    /** auto | fixed | both */
    var passcodeMode: String
        get() = prefs.getString("pmode", "auto") ?: "auto"
        set(v) = prefs.edit().putString("pmode", v).apply()
    /**
     * Defaults are 15 fps, 4000 kbps and 100 percent scale. The setters do not check ranges.
     */
    var fps: Int get() = prefs.getInt("fps", 15); set(v) { prefs.edit().putInt("fps", v).apply() }
    var kbps: Int get() = prefs.getInt("kbps", 4000); set(v) { prefs.edit().putInt("kbps", v).apply() }
    var scalePct: Int get() = prefs.getInt("scale", 100); set(v) { prefs.edit().putInt("scale", v).apply() }

    // --- passcodes ---
    var autoPasscode: String
        get() = prefs.getString("auto_pass", "") ?: ""
        /**
         * The setter is private, so only rotateAutoPasscode changes the auto passcode.
         */
        private set(v) = prefs.edit().putString("auto_pass", v).apply()
    private var autoSalt: String
        get() = prefs.getString("auto_salt", "") ?: ""
        set(v) = prefs.edit().putString("auto_salt", v).apply()
    private var fixedSalt: String
        get() = prefs.getString("fixed_salt", "") ?: ""
        set(v) = prefs.edit().putString("fixed_salt", v).apply()
    private var fixedKey: String
        get() = prefs.getString("fixed_key", "") ?: ""
        set(v) = prefs.edit().putString("fixed_key", v).apply()
    val hasFixedPasscode: Boolean get() = fixedKey.isNotEmpty()

    fun rotateAutoPasscode() {
        // nextInt gives 0 to 999999, padded to six digits. For example, 4217 becomes "004217".
        autoPasscode = "%06d".format(rnd.nextInt(1_000_000))
        // A fresh salt comes with each new passcode, so the derived auto key changes even if the
        // digits repeat.
        val s = ByteArray(16); rnd.nextBytes(s); autoSalt = toBase64(s)
    }

    fun setFixedPasscode(pass: String?) {
        // A null or empty value clears the fixed passcode and moves the mode from fixed to auto. A
        // mode of both is left unchanged.
        if (pass.isNullOrEmpty()) {
            prefs.edit().remove("fixed_key").remove("fixed_salt").apply()
            if (passcodeMode == "fixed") passcodeMode = "auto"
        } else {
            val s = ByteArray(16); rnd.nextBytes(s)
            // Only the salt and the derived key are stored, never the passcode itself. Setting a
            // passcode moves the mode from auto to both.
            fixedSalt = toBase64(s); fixedKey = toBase64(pbkdf2(pass, s))
            if (passcodeMode == "auto") passcodeMode = "both"
        }
    }

    /**
     * Uses 100,000 iterations and gives a 256-bit key, which is 32 bytes.
     */
    private fun pbkdf2(pass: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pass.toCharArray(), salt, 100_000, 256)).encoded

    /**
     * A key is null when the mode excludes it. The salts are always filled in.
     */
    class Keys(val autoKey: ByteArray?, val autoSalt: ByteArray, val fixedKey: ByteArray?, val fixedSalt: ByteArray)

    fun keys(): Keys {
        val mode = passcodeMode
        val aSalt = if (autoSalt.isEmpty()) ByteArray(16) else fromBase64(autoSalt)
        val fSalt = if (fixedSalt.isEmpty()) ByteArray(16) else fromBase64(fixedSalt)
        /**
         * Runs PBKDF2 again on every call, so each keys() call pays the full iteration cost.
         */
        val aKey = if (mode == "auto" || mode == "both") pbkdf2(autoPasscode, aSalt) else null
        /**
         * For example, mode both with no fixed passcode stored gives only the auto key. The stored
         * fixed key is already derived, so it is only decoded here.
         */
        val fKey = if ((mode == "fixed" || mode == "both") && fixedKey.isNotEmpty()) fromBase64(fixedKey) else null
        return Keys(aKey, aSalt, fKey, fSalt)
    }

    /** HMAC-SHA256(key, msg) as base64. */
    fun hmacB64(key: ByteArray, msg: ByteArray): String {
        // Creates a new Mac instance for each call.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return toBase64(mac.doFinal(msg))
    }

    fun stateJson(): JSONObject = JSONObject()
        .put("id", deviceId).put("name", deviceName).put("server", AppConfig.server)
        .put("passcode_mode", passcodeMode).put("auto_passcode", autoPasscode)

    /** Wipes enrollment, the identity seed and all passcode material. */
    fun forgetIdentity() {
        // deviceName, enabled, the passcode mode and the stream settings stay stored.
        prefs.edit().remove("id").remove("token").remove("seed")
            .remove("auto_pass").remove("auto_salt").remove("fixed_key").remove("fixed_salt").apply()
    }
}
