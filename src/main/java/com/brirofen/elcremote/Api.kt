package com.brirofen.elcremote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** REST calls to the configured server. */
object Api {
    /**
     * One shared client for all calls, so they reuse its connection pool. A call fails after 8 s
     * without a connection or 8 s without data on a read.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Fetch a device's public info by its ID (no auth header is sent).
     * Returns null on a non-success response or any failure.
     */
    suspend fun deviceInfo(id: String): DeviceInfo? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${AppConfig.server}/api/v1/devices/$id").build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use null
                // A missing body throws here, and the catch below turns that into null.
                val j = JSONObject(r.body!!.string())
                // A missing "id" throws and yields null. The other fields fall back to "" or
                // false.
                DeviceInfo(j.getString("id"), j.optString("name"), j.optString("platform"), j.optBoolean("online"))
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** Screen thumbnail bytes of a device; null if empty, missing or unreachable. */
    suspend fun deviceThumb(id: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${AppConfig.server}/api/v1/devices/$id/thumb").build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use null
                // An empty body counts as no thumbnail.
                r.body?.bytes()?.takeIf { it.isNotEmpty() }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** Delete a device using the given bearer token. Returns true on success. */
    suspend fun deleteDevice(id: String, token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${AppConfig.server}/api/v1/devices/$id")
                .delete()
                .header("Authorization", "Bearer $token")
                .build()
            // `use` closes the response, so the connection returns to the pool.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Throwable) {
            false
        }
    }

    /** STUN/TURN config from the server; an empty config on failure. */
    suspend fun turnCredentials(): IceConfig = withContext(Dispatchers.IO) {
        try {
            // Sends "{}" with a null media type, so the body carries no Content-Type.
            val req = Request.Builder()
                .url("${AppConfig.server}/api/v1/turn-credentials")
                .post("{}".toRequestBody(null))
                .build()
            // The status is not checked. An error body that is not JSON ends in the catch below.
            http.newCall(req).execute().use { r ->
                val j = JSONObject(r.body!!.string())
                val arr = j.optJSONArray("urls")
                val urls = if (arr != null) List(arr.length()) { arr.getString(it) } else emptyList()
                // A missing key gives null here rather than "".
                IceConfig(urls, j.optString("username", null), j.optString("credential", null))
            }
        } catch (_: Throwable) {
            IceConfig(emptyList(), null, null)
        }
    }
}
