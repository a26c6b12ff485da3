package com.brirofen.elcremote.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.PointF
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/**
 * The accessibility service through which viewers' input reaches this device, in device pixels:
 * `md`…`mu` at one place is a tap, with `mm` moves between a drag stroke along them; `wh` is a
 * swipe that moves the content by (dx, dy) at (x, y). Keys cannot be injected here and are dropped.
 */
class InputInjector : AccessibilityService() {
    companion object {
        private const val TAP_SLOP = 12f
        @Volatile private var instance: InputInjector? = null

        /** True while the system has the service bound (the user enabled it). */
        fun isConnected(): Boolean = instance != null

        /** One input event from a viewer; dropped while the service is off. */
        fun inject(m: JSONObject) { instance?.handle(m) }
    }

    private val points = mutableListOf<PointF>()
    private var downAt = 0L

    @Synchronized
    private fun handle(m: JSONObject) {
        val at = if (m.has("x") && m.has("y")) PointF(m.optDouble("x").toFloat().coerceAtLeast(0f), m.optDouble("y").toFloat().coerceAtLeast(0f)) else null
        when (m.optString("t")) {
            "md" -> { points.clear(); at?.let { points += it }; downAt = System.currentTimeMillis() }
            "mm" -> if (points.isNotEmpty() && at != null) points += at
            "mu" -> {
                if (points.isEmpty()) return
                at?.let { points += it }
                val first = points.first()
                val path = Path().apply { moveTo(first.x, first.y) }
                val moved = points.any { kotlin.math.abs(it.x - first.x) + kotlin.math.abs(it.y - first.y) > TAP_SLOP }
                if (moved) points.drop(1).forEach { path.lineTo(it.x, it.y) }
                val ms = if (moved) (System.currentTimeMillis() - downAt).coerceIn(100L, 10_000L) else 50L
                points.clear()
                stroke(path, ms)
            }
            "wh" -> {
                val x = at?.x ?: return; val y = at.y
                // A wheel delta moves the content; the finger moves the other way.
                val path = Path().apply {
                    moveTo(x, y)
                    lineTo((x - m.optDouble("dx").toFloat()).coerceAtLeast(0f), (y - m.optDouble("dy").toFloat()).coerceAtLeast(0f))
                }
                stroke(path, 150L)
            }
        }
    }

    private fun stroke(path: Path, ms: Long) {
        dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null)
    }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}
