package com.brirofen.elcremote

import android.graphics.BitmapFactory

/** Decodes a binary JPEG frame onto [image] and records its frame size. */
internal fun RemoteSession.showVideoFrame(jpeg: ByteArray, w: Int, h: Int) {
    // Undecodable data returns early, leaving the previous image and frame size unchanged.
    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
    image.value = bmp
    frameSize.value = w to h
}
