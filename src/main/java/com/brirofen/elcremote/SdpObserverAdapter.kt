package com.brirofen.elcremote

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** No-op base for [SdpObserver] callbacks we don't use, so call sites override only what they need. */
internal open class SdpObserverAdapter : SdpObserver {
    override fun onSetSuccess() {}
    override fun onCreateSuccess(sdp: SessionDescription) {}
    /**
     * Create and set failures are dropped unless a subclass overrides these.
     */
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
