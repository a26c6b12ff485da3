/*
 * Receives WebRTC renderer events and publishes the upright frame size to session.frameSize.
 */
package com.brirofen.elcremote

import org.webrtc.RendererCommon

/** 映像フレームの解像度（回転補正後）をセッションへ中継する */
class TrackVideoEvents(private val session: RemoteSession) : RendererCommon.RendererEvents {
    override fun onFrameResolutionChanged(w: Int, h: Int, rotation: Int) {
        // For example, 1280x720 at rotation 90 gives 720 to 1280, while at 180 it stays 1280 to
        // 720.
        val (fw, fh) = if (rotation % 180 == 0) w to h else h to w
        session.frameSize.value = fw to fh
    }

    override fun onFirstFrameRendered() {}
}
