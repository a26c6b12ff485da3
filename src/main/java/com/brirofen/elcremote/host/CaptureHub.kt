package com.brirofen.elcremote.host

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * One MediaProjection VirtualDisplay feeding all attached video sinks.
 *
 * framesIn / lastFrameAt / running are @Volatile so they can be read from
 * other threads without locking.
 */
class CaptureHub(
    private val ctx: Context,
    private val projection: MediaProjection,
) {
    companion object {
        private const val TAG = "CaptureHub"

        // How long the screen may stay static before a frame is forced again.
        private const val IDLE_RESEND_MS = 500L
    }

    val eglBase: EglBase = EglBase.create()
    private val sinks = CopyOnWriteArraySet<VideoSink>()
    private var helper: SurfaceTextureHelper? = null
    private var surface: Surface? = null
    private var vd: VirtualDisplay? = null

    // Capture size in device pixels, rounded down to a multiple of 16.
    var deviceW = 0
        private set
    var deviceH = 0
        private set

    @Volatile var framesIn = 0L
        private set
    @Volatile var lastFrameAt = 0L
        private set
    @Volatile var running = false
        private set

    // Re-forces the last frame while the screen is static so attached sinks
    // keep receiving frames.
    private val tick = HandlerThread("elc-capture-tick").apply { start() }
    private val tickH = Handler(tick.looper)
    /**
     * Reschedules itself every 500 ms until running is false; forces a frame only when sinks are
     * attached and nothing arrived for over 500 ms.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!running) return
            if (sinks.isNotEmpty() && System.currentTimeMillis() - lastFrameAt > IDLE_RESEND_MS) {
                helper?.forceFrame()
            }
            tickH.postDelayed(this, IDLE_RESEND_MS)
        }
    }

    fun start(): Boolean {
        if (running) return true
        val m = DisplayMetrics()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(m)
        // Encoders want aligned dimensions: round down to a multiple of 16.
        deviceW = ((m.widthPixels / 16) * 16).coerceAtLeast(160)
        // Minimum 160 on each side; e.g. 1080x2340 becomes 1072x2336.
        deviceH = ((m.heightPixels / 16) * 16).coerceAtLeast(160)
        return try {
            val h = SurfaceTextureHelper.create("elc-capture", eglBase.eglBaseContext)
            if (h == null) {
                Log.e(TAG, "SurfaceTextureHelper.create failed")
                return false
            }
            // In fields at once, so stop() releases them if anything below throws.
            helper = h
            h.setTextureSize(deviceW, deviceH)
            h.startListening { frame -> deliver(frame) }
            val s = Surface(h.surfaceTexture)
            surface = s
            val display = projection.createVirtualDisplay(
                "elc-remote", deviceW, deviceH, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                s, null, null
            )
            // The helper and surface are torn down here, and their fields cleared so that a later
            // stop() does not release them twice.
            if (display == null) {
                Log.e(TAG, "createVirtualDisplay returned null")
                h.stopListening()
                s.release()
                h.dispose()
                helper = null; surface = null
                return false
            }
            vd = display
            // Set before the first heartbeat is posted, since the heartbeat stops rescheduling
            // once running is false.
            running = true
            tickH.postDelayed(heartbeat, IDLE_RESEND_MS)
            Log.i(TAG, "capture started ${deviceW}x$deviceH (single VirtualDisplay)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "capture start failed", e)
            stop()
            false
        }
    }

    private fun deliver(frame: VideoFrame) {
        lastFrameAt = System.currentTimeMillis()
        framesIn += 1
        if (sinks.isEmpty()) return
        // Re-stamped with System.nanoTime(), so forced repeats of an unchanged screen get
        // increasing timestamps.
        val out = VideoFrame(frame.buffer, frame.rotation, System.nanoTime())
        for (sink in sinks) {
            try {
                // A throwing sink is logged and skipped so the remaining sinks still get the
                // frame.
                sink.onFrame(out)
            } catch (e: Exception) {
                Log.w(TAG, "sink: ${e.message}")
            }
        }
    }

    fun addSink(s: VideoSink) {
        sinks.add(s)
        // Forces a frame so a new sink gets an image at once, even on a static screen.
        helper?.forceFrame()
    }

    fun removeSink(s: VideoSink) {
        sinks.remove(s)
    }

    fun requestFrame() {
        helper?.forceFrame()
    }

    fun stop() {
        running = false
        // Only cancels the pending heartbeat; the tick thread keeps running until release().
        tickH.removeCallbacksAndMessages(null)
        sinks.clear()
        try { helper?.stopListening() } catch (_: Exception) {}
        try { vd?.release() } catch (_: Exception) {}
        vd = null
        try { surface?.release() } catch (_: Exception) {}
        surface = null
        try { helper?.dispose() } catch (_: Exception) {}
        helper = null
    }

    /**
     * Unlike stop(), this also frees eglBase and quits the tick thread.
     */
    fun release() {
        stop()
        try { eglBase.release() } catch (_: Exception) {}
        tick.quitSafely()
    }
}
