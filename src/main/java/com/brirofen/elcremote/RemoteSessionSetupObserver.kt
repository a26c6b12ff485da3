package com.brirofen.elcremote

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Sets the created offer as the local description, then sends it as a
 * `connect` signaling message with an `{sdp}` payload.
 */
internal class RemoteSessionSetupObserver(
    private val pc: PeerConnection,
    private val session: RemoteSession,
) : SdpObserverAdapter() {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // The offer is sent only after the local description is set; a set failure reaches the
        // no-op adapter, so nothing is sent and fail() is not called.
        pc.setLocalDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                val msg = JSONObject().put("type", "connect").put("to", session.targetId)
                    .put("sid", session.sid)
                    .put("payload", JSONObject().put("sdp", sdp.description))
                Signaling.send(msg)
            }
        }, sdp)
    }

    /**
     * A failed offer creation ends the session through fail().
     */
    override fun onCreateFailure(error: String?) = session.fail("offer failed: $error")
}
