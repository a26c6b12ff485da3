package com.brirofen.elcremote.host

/**
 * One connected viewer's session.
 */
interface ViewerSession {
    val sid: String
    val viewerName: String
    val authed: Boolean

    /** Called when this viewer's video has stalled. */
    fun notifyVideoStalled()

    fun close()
}
