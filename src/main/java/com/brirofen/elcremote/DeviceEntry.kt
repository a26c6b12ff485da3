package com.brirofen.elcremote

/** Device entry with an optional user alias. */
data class DeviceEntry(val id: String, val name: String, val alias: String? = null) {
    /** Friendly display name, falling back to the device's own name then the formatted ID. */
    val display: String get() = alias?.takeIf { it.isNotEmpty() } ?: name.ifEmpty { formattedId(id) }
}
