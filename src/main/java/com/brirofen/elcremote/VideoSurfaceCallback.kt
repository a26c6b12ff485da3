/*
 * Forwards SurfaceHolder callbacks to the session: the surface is attached on creation and
 * detached on destruction, and size or format changes are ignored.
 */
package com.brirofen.elcremote

import android.view.SurfaceHolder

/** 映像サーフェスのライフサイクルをセッションへ中継するだけの接続点 */
class VideoSurfaceCallback(private val session: RemoteSession) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = session.attachSurface(holder.surface)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    /**
     * Android calls this just before the surface goes away, so the session is detached while the
     * surface still exists.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) = session.detachSurface()
}
