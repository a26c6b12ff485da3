/*
 * Stores the CC Bridge settings and enrollment credentials in a private SharedPreferences file,
 * and exposes each one as a property read and written directly under its own key. init must run
 * before any property is touched, because prefs is lateinit. Enrollment fills in handler id and
 * token, enrolled checks them, and forget clears them again.
 */
package com.brirofen.elcremote.host

import android.content.Context
import android.content.SharedPreferences

object CcBridgeConfig {
  private lateinit var prefs: SharedPreferences

  fun init(ctx: Context) {
    prefs = ctx.getSharedPreferences("elc-remote-ccbridge", Context.MODE_PRIVATE)
  }

  var bridgeUrl: String
    get() = prefs.getString("bridge_url", "https://relay.example") ?: ""
    set(v) = prefs.edit().putString("bridge_url", v.trim().trimEnd()).apply()

  var label: String
    get() = prefs.getString("label", "") ?: ""
    set(v) = prefs.edit().putString("label", v.trim()).apply()

  var handlerId: String
    get() = prefs.getString("handler_id", "") ?: ""
    set(v) = prefs.edit().putString("handler_id", v).apply()

  var token: String
    get() = prefs.getString("token", "") ?: ""
    set(v) = prefs.edit().putString("token", v).apply()

  var wsUrl: String
    get() = prefs.getString("ws_url", "") ?: ""
    set(v) = prefs.edit().putString("ws_url", v).apply()

  var enabled: Boolean
    get() = prefs.getBoolean("enabled", false)
    set(v) = prefs.edit().putBoolean("enabled", v).apply()

  /**
   * True only when both the handler id and the token are non-empty.
   */
  val enrolled: Boolean get() = handlerId.isNotEmpty() && token.isNotEmpty()

  fun resolveWsUrl(): String {
    wsUrl.takeIf { it.isNotEmpty() }?.let { return it }
    val base = bridgeUrl
    return when {
      base.startsWith("https://") -> "" + base.removePrefix("https://")
      base.startsWith("http://") -> "" + base.removePrefix("http://")
      else -> "" + base
    } + ""
  }

  /**
   * Keeps bridge_url and label, so a later enrollment can reuse them.
   */
  fun forget() = prefs.edit()
    .remove("handler_id").remove("token").remove("ws_url")
    .remove("enabled").apply()
}
