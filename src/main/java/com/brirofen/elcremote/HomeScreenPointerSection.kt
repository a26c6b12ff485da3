/*
 * Draws the pointer settings rows, each bound to a MutableState supplied by the caller and written
 * directly on change. touch holds a string mode that the two choice rows share as a radio pair,
 * and padSize holds a PadSize key.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pointer settings section of the home screen
internal class HomeScreenPointerSection(
    private val touch: MutableState<String>,
    private val cursor: MutableState<Boolean>,
    private val scrollPad: MutableState<Boolean>,
    private val padSize: MutableState<String>,
    private val handle: MutableState<Boolean>,
    private val monBar: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // If touch holds any value other than the two literals, neither choice row shows as
        // selected.
        ChoiceRow("タッチパッド", "指の動きでカーソルを動かす。タップでクリック", touch.value == "touchpad") {
            touch.value = "touchpad"
        }
        // This divider is inset 56dp from the start, unlike the full-width dividers between the
        // other rows.
        HorizontalDivider(Modifier.padding(start = 56.dp))
        ChoiceRow("直接タッチ", "触った場所をそのままクリック", touch.value == "direct") {
            touch.value = "direct"
        }
        HorizontalDivider()
        SwitchRow("端末側のカーソルを表示", "相手のマウスがどこにあるか出します", cursor.value) { cursor.value = it }
        HorizontalDivider()
        // Turning this off hides the size row but leaves padSize unchanged, so the earlier choice
        // comes back when it is turned on again.
        SwitchRow("スクロールパッドを出す", "つまみを離すほど速く流れ続けます", scrollPad.value) { scrollPad.value = it }
        // The pad size row shows only while the scroll pad is on.
        if (scrollPad.value) {
            HorizontalDivider()
            // The options are key-to-label pairs, in PadSize declaration order.
            SegmentRow("パッドの大きさ", PadSize.entries.map { it.key to it.label }, padSize.value) { padSize.value = it }
        }
        HorizontalDivider()
        SwitchRow("円弧メニューの引き出しを常に表示", "画面の端に細い取っ手を出します", handle.value) { handle.value = it }
        HorizontalDivider()
        SwitchRow("画面の下にモニタ一覧を出す", "触るだけで移れます(2 画面以上のとき)", monBar.value) { monBar.value = it }
    }
}
