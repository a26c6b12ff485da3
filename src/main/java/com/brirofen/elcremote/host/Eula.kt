/*
 * Fetches the server's EULA and remembers which one the user accepted. Acceptance is stored as a
 * single "version:hash" string, so a new version or a changed hash makes accepted return false
 * again. init must run before accepted or accept.
 */
package com.brirofen.elcremote.host

import android.content.Context
import android.content.SharedPreferences

import com.brirofen.elcremote.Api
import com.brirofen.elcremote.AppConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Client for the server-hosted EULA at GET /api/v1/eula. */
object Eula {
    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("elc-remote-eula", Context.MODE_PRIVATE)
    }

    private var acceptedKey: String
        get() = prefs.getString("accepted", "") ?: ""
        set(v) = prefs.edit().putString("accepted", v).apply()

    data class Doc(val version: String, val hash: String, val body: String)

    /**
     * For example, version "3" with hash "ab12" matches only a stored "3:ab12".
     */
    fun accepted(d: Doc) = acceptedKey == "${d.version}:${d.hash}"
    fun accept(d: Doc) { acceptedKey = "${d.version}:${d.hash}" }

    /**
     * Runs the request on the IO dispatcher. It returns null on a non-2xx reply, on an empty
     * version or hash, or on any exception.
     */
    suspend fun current(): Doc? = withContext(Dispatchers.IO) {
        try {
            Api.http.newCall(Request.Builder().url(AppConfig.server + "/api/v1/eula").get().build())
                .execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val json = JSONObject(r.body!!.string())
                    val v = json.optString("version"); val h = json.optString("hash")
                    if (v.isEmpty() || h.isEmpty()) return@withContext null
                    Doc(v, h, json.optString("body"))
                }
        } catch (e: Exception) { null }
    }
}
