/*
 * Passes each emitted byte array to saveJpeg with the context and a fixed label, so there is one
 * save per value.
 */
package com.brirofen.elcremote

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

/** 高画質スクリーンショットを保存する */
class SaveJpegCollector(private val ctx: Context) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        saveJpeg(ctx, value, "高画質スクリーンショット")
    }
}
