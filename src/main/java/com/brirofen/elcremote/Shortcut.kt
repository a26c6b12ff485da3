/*
 * Shortcut holds a named key combination, stores it as JSON with its keys as a string array, and
 * passes each key token through resolveToken or keyLabel for a given OS.
 */
package com.brirofen.elcremote

import org.json.JSONArray
import org.json.JSONObject

data class Shortcut(val id: String, val name: String, val keys: List<String>) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("keys", JSONArray(keys))

    /** Keys resolved for the given OS. */
    fun resolved(os: String): List<String> = keys.map { resolveToken(it, os) }

    /** Display label, e.g. "Win+Shift+S". */
    fun label(os: String, layout: String): String =
        keys.joinToString("+") { keyLabel(it, os, layout) }

    companion object {
        fun fromJson(o: JSONObject): Shortcut {
            // A missing "keys" array gives an empty key list instead of throwing, and optString
            // gives an empty string for an absent id or name.
            val arr = o.optJSONArray("keys") ?: JSONArray()
            return Shortcut(o.optString("id"), o.optString("name"),
                List(arr.length()) { arr.getString(it) })
        }
        /**
         * Ids are "sc" followed by the current epoch time in milliseconds.
         */
        fun newId() = "sc" + System.currentTimeMillis()
    }
}
