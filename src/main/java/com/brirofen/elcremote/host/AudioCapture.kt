/*
 * Records system playback audio from a MediaProjection as 16-bit PCM at 48 kHz and encodes it to
 * Opus with MediaCodec on a daemon thread. start() builds the recorder and encoder, sets the
 * running flag, then launches loop(). loop() reads one whole frame of PCM, queues it into the
 * encoder and drains every ready output buffer to onPacket. stop() clears the shared flag, waits
 * briefly for the loop, then releases the recorder and codec. Constructor arguments are normalized
 * first, and config() reports the values actually in effect.
 */
package com.brirofen.elcremote.host

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures system playback audio (AudioPlaybackCapture, Android 10+) and
 * encodes it to Opus.
 *
 * Each encoded access unit is passed to [onPacket] together with [frameMs].
 */
class AudioCapture(
    private val projection: MediaProjection,
    channels: Int,
    frameMs: Int,
    bitrateBps: Int,
    private val onPacket: (ByteArray, Int) -> Unit,
) {
    companion object {
        private const val TAG = "AudioCapture"
        private const val SAMPLE_RATE = 48000  // Opus native
        /**
         * True only on API 29 and above, where playback capture is available.
         */
        val supported: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Any value other than 1 becomes stereo, so 0 or 6 both yield 2.
     */
    val channels: Int = if (channels == 1) 1 else 2
    /**
     * Only 10, 20 and 40 are kept; anything else, such as 60, falls back to 20.
     */
    val frameMs: Int = if (frameMs == 10 || frameMs == 40) frameMs else 20
    /**
     * 8000 becomes 16000 and 500000 becomes 256000.
     */
    val bitrate: Int = bitrateBps.coerceIn(16_000, 256_000)

    private val running = AtomicBoolean(false)
    private var record: AudioRecord? = null
    private var codec: MediaCodec? = null
    private var thread: Thread? = null
    /**
     * Uses the normalized frameMs: 48000 * 20 / 1000 = 960 samples per channel.
     */
    private val samplesPerFrame = SAMPLE_RATE * this.frameMs / 1000
    /**
     * 20 ms stereo gives 960 * 2 * 2 = 3840 bytes.
     */
    private val bytesPerFrame = samplesPerFrame * this.channels * 2  // 16-bit PCM

    fun config(): Map<String, Any> = mapOf(
        "source" to "system",
        "channels" to channels,
        "frame_ms" to frameMs,
        "bitrate" to bitrate,
    )

    fun start(): Boolean {
        // A repeated start() while running does nothing and reports success.
        if (running.get()) return true
        return try {
            val channelMask =
                if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT
            )
            // Holds at least four frames, such as 15360 bytes at 20 ms stereo, unless the platform
            // minimum is larger.
            val bufSize = maxOf(minBuf, bytesPerFrame * 4)
            // Only media, game and unknown-usage playback is matched, so other usages are not
            // captured.
            val cfg = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val rec = AudioRecord.Builder()
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelMask)
                        .build()
                )
                .setBufferSizeInBytes(bufSize)
                .setAudioPlaybackCaptureConfig(cfg)
                .build()
            // Each is held as soon as it exists, so stop() releases it if a later step throws.
            record = rec

            val fmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, channels
            )
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bytesPerFrame * 2)
            fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)  // realtime
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            codec = enc
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            rec.startRecording()

            // Set before the thread starts, because loop() exits at once while the flag is false.
            running.set(true)
            thread = Thread({ loop() }, "elc-audio").also {
                it.isDaemon = true
                it.start()
            }
            Log.i(TAG, "audio started (system, ${channels}ch, ${frameMs}ms, ${bitrate}bps)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "audio start failed", e)
            // Releases whichever of record and codec had already been assigned.
            stop()
            false
        }
    }

    private fun loop() {
        val rec = record ?: return
        val enc = codec ?: return
        val pcm = ByteArray(bytesPerFrame)
        val bufInfo = MediaCodec.BufferInfo()
        var pts = 0L
        while (running.get()) {
            try {
                var off = 0
                // A zero-byte read breaks out early, and the partial frame is dropped by the
                // continue below, so only whole frames are encoded. A negative read throws and
                // ends the loop.
                while (off < bytesPerFrame && running.get()) {
                    val n = rec.read(pcm, off, bytesPerFrame - off)
                    if (n <= 0) {
                        if (n < 0) error("read=$n")
                        break
                    }
                    off += n
                }
                if (off < bytesPerFrame) continue
                // Waits up to 10 ms. If no input buffer frees up, this frame is dropped and pts
                // does not advance.
                val inIdx = enc.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val ib = enc.getInputBuffer(inIdx)!!
                    ib.clear()
                    ib.put(pcm)
                    enc.queueInputBuffer(inIdx, 0, bytesPerFrame, pts, 0)
                    // Timestamps are in microseconds and advance 20000 per 20 ms frame.
                    pts += frameMs * 1000L
                }
                // Drains without waiting. Any negative index ends the drain until the next frame.
                var outIdx = enc.dequeueOutputBuffer(bufInfo, 0)
                while (outIdx >= 0) {
                    // Empty buffers and codec-config buffers are released without reaching
                    // onPacket.
                    if (bufInfo.size > 0 && (bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val ob = enc.getOutputBuffer(outIdx)!!
                        ob.position(bufInfo.offset)
                        ob.limit(bufInfo.offset + bufInfo.size)
                        val access = ByteArray(bufInfo.size)
                        ob.get(access)
                        onPacket(access, frameMs)
                    }
                    enc.releaseOutputBuffer(outIdx, false)
                    outIdx = enc.dequeueOutputBuffer(bufInfo, 0)
                }
            } catch (e: Exception) {
                // Errors are logged only while running. After stop(), the recorder may be released
                // under a blocked read.
                if (running.get()) Log.w(TAG, "audio loop: ${e.message}")
                break
            }
        }
        Log.i(TAG, "audio loop ended")
    }

    fun stop() {
        running.set(false)
        // Waits at most 500 ms, then releases record and codec even if the loop has not exited.
        thread?.join(500)
        thread = null
        try { record?.stop(); record?.release() } catch (_: Exception) {}
        record = null
        try { codec?.stop(); codec?.release() } catch (_: Exception) {}
        codec = null
    }
}
