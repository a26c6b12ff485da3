/*
 * Routes each message from one labelled data channel into the session: control text parsed as JSON
 * goes to onCtrl, binary video to onVideo, and file traffic splits into binary chunks or JSON
 * events. State changes are only logged.
 */
package com.brirofen.elcremote

import android.util.Log
import org.json.JSONObject
import org.webrtc.DataChannel

/** Routes incoming data-channel messages onto the [RemoteSession]. */
internal class RemoteSessionObserver(
    private val label: String,
    private val session: RemoteSession,
) : DataChannel.Observer {
    override fun onStateChange() {
        // Any label other than ctrl or video reports the file channel's state.
        Log.i(
            "RemoteSession",
            "datachannel $label -> ${when (label) { "ctrl" -> session.ctrl?.state(); "video" -> session.video?.state(); else -> session.file?.state() }}",
        )
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        // Unparseable text is dropped; non-binary video messages are ignored.
        when (label) {
            "ctrl" -> runCatching { JSONObject(String(bytes)) }.getOrNull()?.let { session.onCtrl(it) }
            "video" -> if (buffer.binary) session.onVideo(bytes)
            "file" ->
                if (buffer.binary) {
                    session.onFileBinary(bytes)
                } else {
                    runCatching { JSONObject(String(bytes)) }.getOrNull()?.let { session.fileEvents.tryEmit(it) }
                }
        }
    }

    override fun onBufferedAmountChange(amount: Long) {}
}
