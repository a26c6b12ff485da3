package com.brirofen.elcremote.host

import android.os.Build
import android.util.Log
import com.brirofen.elcremote.Api
import com.brirofen.elcremote.AppConfig
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Enrolls THIS device with the server as a session HOST. The device proves it holds
 *  its keypair by signing a random nonce; the server registers it and returns a
 *  bearer token we store. */
object HostEnroll {
    private const val TAG = "HostEnroll"

    val enrolling = MutableStateFlow(false)
    val message = MutableStateFlow("")
    /** Non-null while the host is blocked on accepting a (currently pending) EULA. */
    val needEula = MutableStateFlow<Eula.Doc?>(null)

    /**
     * Counts as enrolled only when both id and token are set; either one empty makes ensure()
     * enroll again.
     */
    val done: Boolean get() = HostConfig.deviceId.isNotEmpty() && HostConfig.token.isNotEmpty()

    /** Enroll if not yet enrolled. Returns true on success.
     *  Safe to call repeatedly; no-op when already enrolled. */
    suspend fun ensure(): Boolean = if (done) true else enroll()

    /** Called after the user accepts the pending EULA: records acceptance, dismisses the
     *  blocking sheet, and retries enrollment. */
    suspend fun acceptEulaAndEnroll(doc: Eula.Doc): Boolean {
        Eula.accept(doc)
        needEula.value = null
        return enroll()
    }

    /**
     * Runs on IO because execute() blocks the calling thread.
     */
    suspend fun enroll(): Boolean = withContext(Dispatchers.IO) {
        enrolling.value = true
        try {
            // Gate enrollment on acceptance of the current EULA doc.
            val doc = Eula.current()
            // Returns false with the message cleared, so the UI shows the EULA sheet rather than
            // an error. The finally block still resets enrolling.
            if (doc != null && !Eula.accepted(doc)) { needEula.value = doc; message.value = ""; return@withContext false }
            needEula.value = null

            // A fresh 16-byte nonce each attempt, sent as 32 lowercase hex chars; a byte of 10
            // becomes "0a".
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val pub = HostConfig.publicKeyB64
            val name = Build.MODEL
            // The signed text is pubkey|android|model|nonce in that order, and the same values go
            // into the body, so changing the order, separator or a field breaks the signature
            // match.
            val sig = HostConfig.sign("$pub|android|$name|$nonce".toByteArray(Charsets.UTF_8))
            val body = JSONObject().put("pubkey", pub).put("platform", "android").put("hostname", name)
                .put("version", "0.3.17").put("nonce", nonce).put("sig", sig)
            // Bind this enrollment to the EULA version/hash the user accepted.
            if (doc != null) body.put("eula_version", doc.version).put("eula_hash", doc.hash)
            val req = Request.Builder().url("${AppConfig.server}/api/v1/enroll")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            Api.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    Log.e(TAG, "enroll ${r.code}")
                    message.value = when (r.code) {
                        401 -> "端末の鍵が受け付けられませんでした。"
                        409 -> "利用許諾への同意が要ります。"
                        else -> "端末登録に失敗しました(HTTP ${r.code})。設定のサーバー URL を確かめてください。"
                    }
                    return@withContext false
                }
                // A missing id or token makes getString throw, which the catch below turns into a
                // failure message.
                val o = JSONObject(r.body!!.string())
                HostConfig.deviceId = o.getString("id")
                HostConfig.token = o.getString("token")
                message.value = ""
                Log.i(TAG, "enrolled as ${HostConfig.deviceId}")
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "enroll failed", e)
            message.value = "端末登録に失敗しました(${e.message})。ネットワークと設定のサーバー URL を確かめてください。"
            false
        } finally {
            enrolling.value = false
        }
    }
}
