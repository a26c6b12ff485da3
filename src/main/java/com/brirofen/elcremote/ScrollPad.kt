package com.brirofen.elcremote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private const val MAX_RATE = 950f          // 最大スクロール速度（1 秒あたり）
private const val DEAD = 5f                // 中央ボタンの不感帯（dp）
/**
 * Maps knob offset in dp to a signed scroll rate per second. Offsets within DEAD give 0. Beyond
 * that, the distance is normalized to radius, capped at 1 and curved by ^1.7. Example: radius 52,
 * v=28.5 gives t=(23.5/47)^1.7≈0.31, about 293/s.
 */
private fun rate(v: Float, radius: Float): Float {
    val a = kotlin.math.abs(v); if (a <= DEAD) return 0f
    val t = ((a - DEAD) / (radius - DEAD)).coerceAtMost(1f).pow(1.7f)
    return MAX_RATE * t * (if (v < 0f) -1f else 1f)
}

/** 浮遊スクロールパッド。中央ボタンを上下左右に"そのまま"引っ張ると、しきい値超え分を連続 scroll に。 */
@Composable
fun ScrollPad(
    offsetX: Float, offsetY: Float,
    onMove: (Float, Float) -> Unit,
    onScroll: (Float, Float) -> Unit,
    onClose: () -> Unit,
    size: PadSize = PadSize.MEDIUM,
    modifier: Modifier = Modifier,
) {
    val w = (74 * size.scale).dp; val h = (208 * size.scale).dp
    // R is the knob travel radius in dp. It is also the rate() radius, so full travel reaches
    // MAX_RATE.
    val closeSz = (28 * size.scale).dp; val knobSz = (44 * size.scale).dp; val R = 52f * size.scale
    var kx by remember { mutableStateOf(0f) }; var ky by remember { mutableStateOf(0f) }
    var holding by remember { mutableStateOf(false) }
    var dx by remember { mutableStateOf(0f) }; var dy by remember { mutableStateOf(0f) }

    // 押してる間、ボタンのオフセットから連続的に scroll を発射（アクセラレーション）
    LaunchedEffect(holding) {
        // Changing holding restarts this effect, and false ends the loop. kx/ky are read every
        // tick, so the latest knob position drives the rate.
        while (holding) {
            val sx = rate(kx, R); val sy = rate(ky, R)
            if (sx != 0f || sy != 0f) {
                // Divides by 60 to turn the per-second rate into a per-tick amount, matching a 16
                // ms tick (about 60 Hz).
                onScroll(sx / 60f, sy / 60f)
            }
            delay(16)
        }
    }

    // dx/dy hold the drag still in progress on top of the committed offset. At drag end they are
    // handed to onMove as a delta and zeroed.
    Box(
        modifier
            .offset { IntOffset((offsetX + dx).roundToInt(), (offsetY + dy).roundToInt()) }
            .size(w, h)
            .background(Color(0xF01B1F27), RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x59FFFFFF), RoundedCornerShape(18.dp))
    ) {
        Row(Modifier.fillMaxWidth().height(closeSz), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).height(closeSz).pointerInput(Unit) {
                    detectDragGestures(
                        onDragEnd = { onMove(dx, dy); dx = 0f; dy = 0f },
                        onDragCancel = { onMove(dx, dy); dx = 0f; dy = 0f },
                    ) { c, a -> c.consume(); dx += a.x; dy += a.y }
                },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.DragHandle, null, Modifier.size(16.dp), Color(0x99FFFFFF)) }
            Box(Modifier.size(closeSz).pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }, contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Close, "閉じる", Modifier.size(14.dp), Color(0x99FFFFFF))
            }
        }
        Box(
            Modifier.align(Alignment.Center).padding(top = 14.dp).size((R * 2).dp).background(Color(0x1FFFFFFF), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // 中央ボタン：押して引っ張る
            Box(
                Modifier.offset { IntOffset(kx.dp.roundToPx(), ky.dp.roundToPx()) }.size(knobSz)
                    .background(if (holding) Color(0xFF3B7BF0) else Color(0xD92F6FE0), CircleShape)
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { holding = true },
                            onDragEnd = { holding = false; kx = 0f; ky = 0f },
                            onDragCancel = { holding = false; kx = 0f; ky = 0f },
                        ) { c, a ->
                            c.consume()
                            // Drag deltas arrive in px. They are converted to dp so they match R
                            // and the dp-based offset above.
                            var nx = kx + a.x.toDp().value; var ny = ky + a.y.toDp().value
                            val d = kotlin.math.hypot(nx, ny)
                            // Scales the vector back onto the circle, so each axis stays within R.
                            // A diagonal pull gives each axis less than R.
                            if (d > R) { nx = nx / d * R; ny = ny / d * R }   // 半径でクランプ→離すと戻る
                            kx = nx; ky = ny
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.UnfoldMore, null, Modifier.size(20.dp), Color.White) }
        }
    }
}
