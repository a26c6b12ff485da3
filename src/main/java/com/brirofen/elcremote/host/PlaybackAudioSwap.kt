package com.brirofen.elcremote.host

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule
import java.lang.reflect.Field

/**
 * Device-audio playback capture (Android 10+), swapped in underneath WebRTC.
 * WebRTC's JavaAudioDeviceModule records the microphone itself; we
 * implement [JavaAudioDeviceModule.AudioRecordStateCallback] and, the moment
 * WebRTC starts its AudioRecord, replace it (through reflected internal fields)
 * with a playback-capture AudioRecord configured like WebRTC's own (same
 * encoding, sample rate and channel count), so WebRTC's pipeline needs nothing changed.
 *
 * Best-effort: any failure (missing fields, no projection, capture not starting)
 * mutes WebRTC's microphone input instead.
 */
class PlaybackAudioSwap(
    private val projection: () -> MediaProjection?,
) : JavaAudioDeviceModule.AudioRecordStateCallback {

    @Volatile
    var adm: JavaAudioDeviceModule? = null

    override fun onWebRtcAudioRecordStart() {
        // With no adm set, WebRTC keeps its own microphone record.
        val adm = adm ?: return
        runCatching {
            val audioInput = INPUT?.get(adm) ?: error("audioInput not found")
            val webrtcRecord = RECORD?.get(audioInput) as? AudioRecord ?: error("audioRecord not found")
            // The projection is fetched on each record start, not captured once.
            val proj = projection() ?: error("no MediaProjection")
            val capture = openCapture(proj, webrtcRecord)
            // The capture is installed before WebRTC's record is stopped. If openCapture throws,
            // the field still holds WebRTC's untouched record, which the failure path then mutes.
            RECORD!!.set(audioInput, capture)
            // A stop failure is ignored so that release still runs.
            try {
                webrtcRecord.stop()
            } catch (e: Exception) {
            }
            webrtcRecord.release()
            // The input now carries device playback, so it can be unmuted.
            adm.setMicrophoneMute(false)
            Log.i(TAG, "webrtc input -> device playback (${capture.sampleRate}Hz ${capture.channelCount}ch)")
        }.onFailure {
            // Keep the call going without audio input.
            adm.setMicrophoneMute(true)
            Log.w(TAG, "could not swap webrtc input; muted instead: ${it.message}")
        }
    }

    override fun onWebRtcAudioRecordStop() {
        Log.i(TAG, "webrtc input stopped")
    }

    private fun openCapture(proj: MediaProjection, like: AudioRecord): AudioRecord {
        val config = AudioPlaybackCaptureConfiguration.Builder(proj)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA) // video/music — what you want a remote to hear
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        // Only a count of exactly 2 maps to stereo; any other count records mono.
        val channelMask = if (like.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val format = AudioFormat.Builder()
            .setEncoding(like.audioFormat)
            .setSampleRate(like.sampleRate)
            .setChannelMask(channelMask)
            .build()
        var buffer = AudioRecord.getMinBufferSize(like.sampleRate, channelMask, like.audioFormat)
        // For example, with 960 frames in stereo: 960 × 2 × 2 = 3840 bytes, doubled to 7680 when
        // that exceeds the minimum.
        buffer = maxOf(buffer, like.bufferSizeInFrames * like.channelCount * 2) * 2
        val capture = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        // Release before throwing so that a failed capture is not leaked.
        if (capture.state != AudioRecord.STATE_INITIALIZED) {
            capture.release()
            error("capture not initialized")
        }
        capture.startRecording()
        if (capture.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            capture.release()
            error("capture did not start")
        }
        return capture
    }

    companion object {
        private const val TAG = "PlaybackAudioSwap"

        /**
         * This is false unless both reflected fields were found and the API level is at least 29.
         */
        val supported: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && INPUT != null && RECORD != null

        /**
         * This is null, rather than throwing at class load, when the field is absent.
         */
        private val INPUT: Field? = runCatching {
            JavaAudioDeviceModule::class.java.getDeclaredField("audioInput").apply { isAccessible = true }
        }.getOrNull()

        private val RECORD: Field? = runCatching {
            Class.forName("org.webrtc.audio.WebRtcAudioRecord")
                .getDeclaredField("audioRecord").apply { isAccessible = true }
        }.getOrNull()
    }
}
