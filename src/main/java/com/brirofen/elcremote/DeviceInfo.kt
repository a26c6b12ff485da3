package com.brirofen.elcremote

/** Minimal device record. */
data class DeviceInfo(val id: String, val name: String, val platform: String, val online: Boolean)
