package com.brirofen.elcremote

import org.json.JSONObject

/** Stream quality knob: fps = frames/sec, scale = scale factor, q = quality level, kbps = bitrate. */
data class Quality(val fps: Int, val scale: Double, val q: Int, val kbps: Int) {
    /**
     * Keys match the field names; scale is written as a Double.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("fps", fps).put("scale", scale).put("q", q).put("kbps", kbps)
}
