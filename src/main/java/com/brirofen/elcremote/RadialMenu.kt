/*
 * Draws a full-screen dimmed overlay of circular chips: one chip per top-level item, placed by the
 * layout, and, once a parent is picked, that parent's children placed around it. A label pill sits
 * at the top center. The pick decides which chip is enlarged, which top chips fade and which label
 * shows. Each chip animates from a start point out to its target, with entries staggered by 18 ms
 * per index.
 */
package com.brirofen.elcremote

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * A top chip counts as selected only when it is the picked parent and no child is picked; while
 * any parent is picked, every other top chip is dimmed.
 */
@Composable
fun RadialMenuOverlay(items: List<RadialItem>, layout: RadialLayout, pick: RadialPick) {
    val density = LocalDensity.current
    val topCount = items.size
    // The 0x66 alpha gives a translucent black backdrop behind all chips.
    Box(Modifier.fillMaxSize().background(Color(0x66000000))) {
        // 上位チップ
        items.forEachIndexed { i, it ->
            Chip(layout.topPos(i, topCount), layout.origin, it.icon, pick.parent == i && pick.child < 0, it.on,
                pick.parent >= 0 && pick.parent != i, density, delay = i * 18)
        }
        // 下位チップ（開いたとき）
        if (pick.parent >= 0) {
            // This relies on pick.parent being a valid index into items whenever it is
            // non-negative.
            val ch = items[pick.parent].children
            // key(pick.parent, j) ties each child chip to its parent, so switching parents creates
            // fresh chips that replay their entry animation.
            ch.forEachIndexed { j, it ->
                key(pick.parent, j) {
                    // Child chips grow out from the parent chip's position rather than from
                    // layout.origin.
                    Chip(layout.childPos(pick.parent, topCount, j, ch.size), layout.topPos(pick.parent, topCount), it.icon,
                        pick.child == j, it.on, false, density, small = true, delay = j * 18)
                }
            }
        }
        // 上部中央に選択中の項目名を表示
        Text(
            text = when {
                // The negative case is tested first, so items is never indexed with -1.
                pick.parent < 0 -> "離すとキャンセル"
                pick.child >= 0 -> items[pick.parent].children[pick.child].label
                else -> items[pick.parent].label
            },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 10.dp)
                .background(Color(0xD1000000), RoundedCornerShape(999.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun Chip(pos: Offset, origin: Offset, icon: ImageVector, selected: Boolean, on: Boolean, dimmed: Boolean,
                 density: Density, small: Boolean = false, delay: Int = 0) {
    // 出現時と選択時の拡大アニメーション
    var shown by remember { mutableStateOf(false) }
    // Runs once after the first composition, which starts s animating from 0 to 1.
    LaunchedEffect(Unit) { shown = true }
    // The delay postpones the 220 ms tween, so index 3 starts after 54 ms.
    val s by animateFloatAsState(
        if (shown) 1f else 0f,
        tween(220, delay, FastOutSlowInEasing), label = "chip-in"
    )
    val sel by animateFloatAsState(if (selected) 1.25f else 1f, tween(120), label = "chip-sel")
    val radiusPx = with(density) { (if (small) 28.dp else 32.dp).toPx() }
    // The value r is used as the chip's box size. A 32 dp chip is 12.8 dp at s=0 and 32 dp at s=1,
    // or 40 dp when selected.
    val r = radiusPx * sel * (0.4f + 0.6f * s)
    // 中心が起点から目標位置へ伸びてくるように補間して伸縮
    val x = origin.x + (pos.x - origin.x) * s
    // At s=0.5 the chip centre sits halfway between the start point and pos.
    val y = origin.y + (pos.y - origin.y) * s
    // Selected takes precedence over on.
    val bg = when {
        selected -> MaterialTheme.colorScheme.primary
        on -> MaterialTheme.colorScheme.primaryContainer
        else -> Color(0xE6262A33)
    }
    // Subtracting r/2 centres the box on (x, y) as r changes.
    Box(
        modifier = Modifier
            .offset { IntOffset((x - r / 2).roundToInt(), (y - r / 2).roundToInt()) }
            .size(with(density) { r.toDp() })
            .alpha(s)
            .background(if (dimmed) bg.copy(alpha = 0.55f) else bg, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon keeps a fixed size and does not scale with r.
        Icon(icon, null, modifier = Modifier.size(if (small) 13.dp else 15.dp),
            tint = if (selected) Color.White else Color(0xFFE6E8EC))
    }
}
