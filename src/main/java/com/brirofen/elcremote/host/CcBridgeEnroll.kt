/*
 * Enrolls this device with a bridge through a device-code flow. It asks /device/code for a code,
 * hands the user code and verification URL to the caller, then polls /device/token until the
 * request is approved, denied or expires. On approval it saves the base URL, label and credentials
 * into CcBridgeConfig. All network work runs on the IO dispatcher, and every result comes back as
 * an Outcome value rather than an exception.
 */
package com.brirofen.elcremote.host

import android.os.Build
import android.util.Log

import com.brirofen.elcremote.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object CcBridgeEnroll {
  private const val TAG = "CcBridgeEnroll"
  private val JSON = "application/json".toMediaType()
  const val HANDLER_TYPE = "android-host"

  sealed class Outcome {
    object Approved : Outcome()
    object Denied : Outcome()
    object Expired : Outcome()
    data class Failed(val message: String) : Outcome()
  }

  private fun osLabel() = "Android ${Build.VERSION.RELEASE}"

  suspend fun enroll(
    bridgeUrl: String,
    label: String,
    onCode: (userCode: String, verifyUrl: String, expiresIn: Int) -> Unit,
  ): Outcome = withContext(Dispatchers.IO) {
    val base = bridgeUrl.trim().trimEnd()
    if (base.isEmpty()) return@withContext Outcome.Failed("CC Bridge の場所を入れてください")

    val req = try {
      Api.http.newCall(
        Request.Builder().url("$base/device/code").post(
          JSONObject()
            .put("handlerType", HANDLER_TYPE)
            .put("handlerName", label.ifEmpty { Build.MODEL })
            .put("", osLabel())
            .toString().toRequestBody(JSON),
        ).build(),
      ).execute().use { r ->
        if (!r.isSuccessful) return@withContext Outcome.Failed("コードを取得できません(${r.code})")
        // If this JSON fails to parse, the catch below turns the error into Failed.
        JSONObject(r.body!!.string())
      }
    } catch (e: Exception) {
      return@withContext Outcome.Failed("橋に繋げません: ${e.message}")
    }

    val deviceCode = req.optString("device_code")
    val userCode = req.optString("user_code")
    if (deviceCode.isEmpty() || userCode.isEmpty()) return@withContext Outcome.Failed("橋の返事を読めませんでした")
    // Falls back from the complete URI to the plain URI, and then to base + "/activate".
    val verifyUrl = req.optString("verification_uri_complete").ifEmpty { req.optString("verification_uri") }
      .ifEmpty { "$base/activate" }
    // The poll interval defaults to 3 s and is kept within 1–30 s. The lifetime defaults to 600 s
    // and is kept within 30–3600 s, so expires_in 5 still gives a 30 s deadline.
    var interval = req.optInt("interval", 3).coerceIn(1, 30)
    val deadline = System.currentTimeMillis() + req.optInt("expires_in", 600).coerceIn(30, 3600) * 1000L

    fun pollBody() = JSONObject().put("device_code", deviceCode).toString().toRequestBody(JSON)

    // Device-code flow: poll until the request is approved, denied or runs out of time.
    while (true) {
      val remaining = ((deadline - System.currentTimeMillis()) / 1000).toInt()
      if (remaining <= 0) return@withContext Outcome.Expired
      // Called before every wait with the seconds left, so the caller can refresh a countdown.
      onCode(userCode, verifyUrl, remaining)

      delay(interval * 1000L)

      val body = try {
        Api.http.newCall(Request.Builder().url("$base/device/token").post(pollBody()).build()).execute().use { r ->
          val text = r.body?.string().orEmpty()
          // HTTP 410 ends the flow as Expired, whatever the body says.
          if (r.code == 410) return@withContext Outcome.Expired
          if (text.isEmpty()) null else JSONObject(text)
        }
      } catch (e: Exception) {
        // Network errors and empty bodies count as transient: polling continues until the
        // deadline.
        Log.i(TAG, "poll blip: ${e.message}")
        null
      } ?: continue

      // Any status not matched below leaves the loop polling.
      when (body.optString("status")) {
        "pending" -> {
          val slow = body.optInt("interval")
          // A pending reply may ask for a new interval. A missing or zero value keeps the current
          // one.
          if (slow > 0) interval = slow.coerceIn(1, 30)
        }
        "approved" -> {
          val id = body.optString("handler_id")
          val token = body.optString("handler_token")
          if (id.isEmpty() || token.isEmpty()) return@withContext Outcome.Failed("承認の返事に身分証がありません")
          // Nothing is saved unless both credentials are present.
          CcBridgeConfig.bridgeUrl = base
          CcBridgeConfig.label = label
          CcBridgeConfig.handlerId = id
          CcBridgeConfig.token = token
          // Clearing wsUrl makes resolveWsUrl derive the address from the newly saved bridge URL.
          CcBridgeConfig.wsUrl = ""
          return@withContext Outcome.Approved
        }
        "denied" -> return@withContext Outcome.Denied
        "expired" -> return@withContext Outcome.Expired
      }
    }
    @Suppress("UNREACHABLE_CODE") Outcome.Expired
  }

  /**
   * Clears local credentials only. The bridge is not contacted.
   */
  fun forgetLocal() = CcBridgeConfig.forget()
}
