/*
 * Collects coordinate pairs from a flow and copies them into cursorFx and cursorFy, unless
 * gest.lastLocalMove shows a recent local move.
 */
package com.brirofen.elcremote

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 受信したカーソル座標をローカルのカーソル位置に反映する。 */
class LocalCursorCollector(
    private val gest: Gest,
    private val cursorFx: MutableState<Float>,
    private val cursorFy: MutableState<Float>
) : FlowCollector<Pair<Float, Float>> {
    override suspend fun emit(value: Pair<Float, Float>) {
        val (nx, ny) = value
        // ローカル操作の直後 350ms は受信座標で上書きしない
        if (System.currentTimeMillis() - gest.lastLocalMove > 350L) {
            cursorFx.value = nx
            cursorFy.value = ny
        }
    }
}
