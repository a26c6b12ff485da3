/*
 * Decodes an Annex-B H.264 stream on a hardware MediaCodec that renders onto the given Surface.
 * feed() drops data until a keyframe holding SPS and PPS arrives, configures the codec from them,
 * queues each frame and drains finished output. A size change or codec error calls teardown(),
 * after which the next keyframe builds a fresh codec. release() does the same, but permanently.
 */
package com.brirofen.elcremote

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

/**
 * Hardware H.264 decoder (MediaCodec "video/avc") that renders straight into
 * the supplied [Surface]. Lazily configured from the first keyframe's SPS/PPS.
 * All methods are thread-safe; feed() and teardown() are serialised by a lock
 * so a resolution change mid-stream is handled atomically.
 */
class H264Decoder(private val surface: Surface) {
    private var codec: MediaCodec? = null
    private var configured = false
    /**
     * While true, non-key frames are dropped; teardown, requireKeyFrame and an oversized frame set
     * it.
     */
    private var waitingKey = true
    private var width = 0
    private var height = 0
    @Volatile private var released = false

    @Synchronized
    fun feed(data: ByteArray, isKey: Boolean, w: Int, h: Int, ptsUs: Long) {
        if (released || data.isEmpty()) return
        // Sizes of zero or below never count as a change; a real change tears down so the branch
        // below rebuilds on the next keyframe.
        if (configured && (w != width || h != height) && w > 0 && h > 0) {
            Log.i(TAG, "resolution changed ${width}x$height -> ${w}x$h")
            teardown()
        }
        if (!configured) {
            if (!isKey) return
            if (!configure(data, w, h)) return
        }
        if (waitingKey) { if (!isKey) return; waitingKey = false }
        val c = codec ?: return
        try {
            // Waits up to 10 ms for an input slot; if none frees, the frame is dropped but output
            // is still drained.
            val idx = c.dequeueInputBuffer(10_000)
            if (idx >= 0) {
                val buf = c.getInputBuffer(idx)
                if (buf == null) { c.queueInputBuffer(idx, 0, 0, ptsUs, 0); return }
                buf.clear()
                if (buf.capacity() < data.size) {
                    Log.w(TAG, "frame ${data.size}B > buffer ${buf.capacity()}B")
                    // The empty queue hands the slot back, and decoding resumes only at the next
                    // keyframe.
                    c.queueInputBuffer(idx, 0, 0, ptsUs, 0); waitingKey = true; return
                }
                buf.put(data)
                c.queueInputBuffer(idx, 0, data.size, ptsUs, 0)
            }
            drain(c)
        } catch (e: Exception) { Log.w(TAG, "feed failed: ${e.message}"); teardown() }
    }

    /** Release decoded output straight to the surface, rendering non-empty buffers. */
    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout never blocks; any negative status, format-change notices included,
            // ends this pass.
            val outIdx = c.dequeueOutputBuffer(info, 0)
            if (outIdx < 0) break
            c.releaseOutputBuffer(outIdx, info.size > 0)
        }
    }

    private fun configure(keyFrame: ByteArray, w: Int, h: Int): Boolean {
        val sps = findNal(keyFrame, 7) ?: run {
            Log.w(TAG, "keyframe without SPS/PPS; waiting"); return false
        }
        val pps = findNal(keyFrame, 8) ?: run {
            Log.w(TAG, "keyframe without SPS/PPS; waiting"); return false
        }
        width = if (w > 0) w else 0
        height = if (h > 0) h else 0
        return try {
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            fmt.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Held at once, so a failed configure or start releases it below.
            codec = c
            c.configure(fmt, surface, null, 0)
            c.start()
            configured = true; waitingKey = false
            Log.i(TAG, "decoder started ${width}x$height")
            true
        } catch (e: Exception) { Log.e(TAG, "decoder start failed", e); teardown(); false }
    }

    /** Return the first NAL of [nalType] in an Annex-B byte stream (start-code-prefixed). */
    private fun findNal(b: ByteArray, nalType: Int): ByteArray? {
        var start = -1; var sc = 0; var i = 0
        // Example: in 00 00 00 01 67 .. 00 00 00 01 68 .., the first code sets start=0, sc=4; at
        // the second, 0x67 & 0x1F = 7, so for type 7 bytes 0 up to that code return, prefix
        // included.
        while (i + 3 < b.size) {
            val three = b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte()
            val four = b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 0.toByte() && b[i + 3] == 1.toByte()
            if (three || four) {
                val scLen = if (four) 4 else 3
                if (start >= 0 && (b[start + sc].toInt() and 0x1F) == nalType) return b.copyOfRange(start, i)
                start = i; sc = scLen; i += scLen
            } else i++
        }
        // The last NAL has no following start code, so it is checked here and runs to the array's
        // end.
        if (start >= 0 && start + sc < b.size && (b[start + sc].toInt() and 0x1F) == nalType)
            return b.copyOfRange(start, b.size)
        return null
    }

    @Synchronized
    fun requireKeyFrame() { waitingKey = true }

    @Synchronized
    private fun teardown() {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        // Clearing these makes the next feed() wait for a keyframe and configure a new codec.
        codec = null; configured = false; waitingKey = true
    }

    /** Release the decoder permanently. */
    @Synchronized
    fun release() { released = true; teardown() }

    private companion object { const val TAG = "H264Decoder" }
}
