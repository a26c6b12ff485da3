package com.brirofen.elcremote

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * `linkedMapOf` keeps insertion order, so iteration runs speed, balanced, quality.
 */
val presets = linkedMapOf(
    "speed" to Quality(30, 0.5, 40, 2500),
    "balanced" to Quality(15, 0.75, 60, 4000),
    "quality" to Quality(10, 1.0, 85, 8000),
)

val presetLabels = mapOf("speed" to "速度優先", "balanced" to "バランス", "quality" to "画質優先")

/** "123456789" → "123 456 789"; other lengths are returned unchanged. */
fun formattedId(id: String): String =
    if (id.length == 9) "${id.substring(0, 3)} ${id.substring(3, 6)} ${id.substring(6)}" else id

/** Keep only the digit characters. */
fun digitsOnly(s: String): String = s.filter { it.isDigit() }

/** Persisted app settings, device lists and per-device preferences. */
object AppConfig {
    /**
     * Every accessor reads this, so init() must run before any property or function is used, or
     * the lateinit access throws.
     */
    private lateinit var p: SharedPreferences
    fun init(ctx: Context) {
        p = ctx.getSharedPreferences("elc-remote", Context.MODE_PRIVATE)
    }

    var server: String
        get() = p.getString("server", "https://relay.example")!!
        set(v) = p.edit().putString("server", v.trimEnd('/')).apply()

    /** Pinned server signing key (Updater); empty until one is trusted. */
    var serverKey: String
        get() = p.getString("server_key", "")!!
        set(v) = p.edit().putString("server_key", v).apply()

    var viewerName: String
        get() = p.getString("viewer_name", "")!!
        set(v) = p.edit().putString("viewer_name", v.trim()).apply()
    var preset: String
        get() = p.getString("preset", "balanced")!!
        set(v) = p.edit().putString("preset", v).apply()
    var touchMode: String
        get() = p.getString("touch", "touchpad")!!
        set(v) = p.edit().putString("touch", v).apply()
    var showCursor: Boolean
        get() = p.getBoolean("cursor", true)
        set(v) = p.edit().putBoolean("cursor", v).apply()
    /**
     * An unknown stored preset name falls back to the "balanced" entry.
     */
    val quality: Quality
        get() = presets[preset] ?: presets["balanced"]!!

    private fun list(k: String): MutableList<DeviceEntry> {
        // A stored entry missing "id" makes getString throw JSONException, and a missing name
        // reads as "".
        val a = JSONArray(p.getString(k, "[]"))
        return MutableList(a.length()) { a.getJSONObject(it).let { o ->
            DeviceEntry(o.getString("id"), o.optString("name"), o.optString("alias", null))
        } }
    }
    private fun save(k: String, v: List<DeviceEntry>) {
        val a = JSONArray()
        // A null alias makes put() drop the key, so list() reads the alias back as null.
        v.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("alias", it.alias)) }
        p.edit().putString(k, a.toString()).apply()
    }

    // Recent
    val recents: List<DeviceEntry> get() = list("recents")
    fun addRecent(id: String, name: String) {
        // Removing the same id first keeps ids unique, so re-adding one moves it to the front. The
        // list is capped at the 20 newest.
        val l = list("recents").filter { it.id != id }.toMutableList()
        l.add(0, DeviceEntry(id, name)); save("recents", l.take(20))
    }
    /** Remove a device from Recents and Favorites, and drop its label and saved passcode. */
    fun forget(id: String) {
        save("recents", list("recents").filter { it.id != id })
        save("favorites", list("favorites").filter { it.id != id })
        // Favorites is already filtered here, so setAlias only deletes the alias key and rewrites
        // an unchanged list.
        setAlias(id, ""); setPasscodeFor(id, null)
    }

    // Favorites. Starring stores the device's name as its label; a label set with
    // setAlias() is kept separately and survives a later unstar of the same device.
    val favorites: List<DeviceEntry> get() = list("favorites")
    fun isFavorite(id: String) = favorites.any { it.id == id }
    fun toggleFavorite(id: String, name: String) {
        val l = list("favorites")
        // Starring an already starred id removes it, and any stored alias goes with the entry.
        if (l.any { it.id == id }) { l.removeAll { it.id == id }; save("favorites", l) }
        else { l.add(DeviceEntry(id, name, alias = name)); save("favorites", l) }
    }

    var clipSync: Boolean
        get() = p.getBoolean("clip_sync", true)
        set(v) = p.edit().putBoolean("clip_sync", v).apply()
    var edgeHandle: Boolean
        get() = p.getBoolean("edge_handle", false)
        set(v) = p.edit().putBoolean("edge_handle", v).apply()

    /** Remaining number of times the menu hints are shown. */
    var menuHints: Int
        get() = p.getInt("menu_hints", 2)
        set(v) = p.edit().putInt("menu_hints", v).apply()
    /** Per-device keyboard layout; null when unset. */
    fun keyLayout(deviceId: String): String? = p.getString("kl_$deviceId", null)
    fun setKeyLayout(deviceId: String, v: String?) =
        p.edit().run { if (v == null) remove("kl_$deviceId") else putString("kl_$deviceId", v); apply() }
    /** Per-device target OS for the keyboard; null when unset. */
    fun keyOs(deviceId: String): String? = p.getString("kos_$deviceId", null)
    fun setKeyOs(deviceId: String, v: String?) =
        p.edit().run { if (v == null) remove("kos_$deviceId") else putString("kos_$deviceId", v); apply() }

    /** Saved shortcuts, or the defaults when none are saved. */
    fun getShortcuts(): List<Shortcut> {
        val v = p.getString("shortcuts", null)
        // Only a missing key yields the defaults. A saved empty array returns an empty list.
        if (v != null) { val a = JSONArray(v); return List(a.length()) { Shortcut.fromJson(a.getJSONObject(it)) } }
        return defaultShortcuts
    }
    fun saveShortcuts(v: List<Shortcut>) {
        val a = JSONArray(); v.forEach { a.put(it.toJson()) }
        p.edit().putString("shortcuts", a.toString()).apply()
    }

    /** User label for a device. */
    fun alias(id: String): String? = p.getString("alias_$id", null)
    /** Set (or, with blank text, clear) a device's label. Also updates the stored
     *  Favorites entry. */
    fun setAlias(deviceId: String, alias: String) {
        val a = alias.trim()
        // Text that is blank after trimming removes the key, and the Favorites entry's alias
        // becomes null.
        p.edit().run { if (a.isEmpty()) remove("alias_$deviceId") else putString("alias_$deviceId", a); apply() }
        save("favorites", list("favorites").map {
            if (it.id == deviceId) it.copy(alias = a.ifEmpty { null }) else it
        })
    }
    /** Label to show for an entry: alias if set, else the entry's own display name. */
    fun displayName(e: DeviceEntry): String = alias(e.id) ?: e.display

    var directInput: Boolean
        get() = p.getBoolean("direct_input", true)
        set(v) = p.edit().putBoolean("direct_input", v).apply()

    // Menu composition: the top-level order and each entry's child order.
    var menuOrder: List<String>
        get() = p.getString("menu_order", null)?.split(",")?.filter { it.isNotEmpty() }
            ?: MenuKey.defaultOrder.map { it.key }
        set(v) = p.edit().putString("menu_order", v.joinToString(",")).apply()
    /**
     * One "key=a,b" line per entry, split at the first '='. Lines with no '=' or a leading '=' are
     * skipped, so keys must not contain '=' and children must not contain ',' or line breaks.
     */
    var menuChildOrder: Map<String, List<String>>
        get() = (p.getString("menu_child_order", "") ?: "").lineSequence().mapNotNull { ln ->
            val i = ln.indexOf('='); if (i <= 0) null
            else ln.substring(0, i) to ln.substring(i + 1).split(",").filter { it.isNotEmpty() }
        }.toMap()
        set(v) = p.edit().putString("menu_child_order",
            v.entries.joinToString("\n") { "${it.key}=${it.value.joinToString(",")}" }).apply()
    /** Keys hidden from the menu. */
    var menuHidden: Set<String>
        get() = p.getStringSet("menu_hidden", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("menu_hidden", v).apply()
    /** Per-device unsent text; empty text clears it. */
    fun draft(id: String): String = p.getString("draft_$id", "") ?: ""
    fun setDraft(id: String, text: String) {
        if (text.isEmpty()) p.edit().remove("draft_$id").apply()
        else p.edit().putString("draft_$id", text).apply()
    }
    var scrollPad: Boolean
        get() = p.getBoolean("scroll_pad", true)
        set(v) = p.edit().putBoolean("scroll_pad", v).apply()
    var pasteSend: Boolean
        get() = p.getBoolean("paste_send", true)
        set(v) = p.edit().putBoolean("paste_send", v).apply()
    var monitorBar: Boolean
        get() = p.getBoolean("monitor_bar", true)
        set(v) = p.edit().putBoolean("monitor_bar", v).apply()
    var scrollPadSize: String
        get() = p.getString("scroll_pad_size", "medium") ?: "medium"
        set(v) = p.edit().putString("scroll_pad_size", v).apply()
    /** Whether each host's passcode is kept for reconnects. */
    var savePasscode: Boolean
        get() = p.getBoolean("save_passcode", true)
        set(v) = p.edit().putBoolean("save_passcode", v).apply()
    /** Saved passcode for a host, or null. */
    fun passcodeFor(id: String): String? = p.getString("pc_$id", null)
    /**
     * Null and empty both remove the key, so passcodeFor returns null for either.
     */
    fun setPasscodeFor(id: String, v: String?) =
        p.edit().run { if (v.isNullOrEmpty()) remove("pc_$id") else putString("pc_$id", v); apply() }
    /** Wipe every saved passcode at once. */
    fun clearPasscodes() =
        p.edit().run { p.all.keys.filter { it.startsWith("pc_") }.forEach { remove(it) }; apply() }
}
