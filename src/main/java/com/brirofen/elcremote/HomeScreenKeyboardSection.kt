/*
 * Draws three labelled switches for keyboard and clipboard options, each reading and writing a
 * MutableState owned by the caller, so a change is seen wherever else that state is read.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Keyboard and clipboard settings section of the home screen
internal class HomeScreenKeyboardSection(
    private val directIn: MutableState<Boolean>,
    private val paste: MutableState<Boolean>,
    private val clip: MutableState<Boolean>
) {
    /**
     * As an operator extension on ColumnScope, it can only be called from inside a Column's
     * content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SwitchRow("キー入力を都度送信する", "オフにすると、書いてから紙飛行機でまとめて送ります", directIn.value) { directIn.value = it }
        HorizontalDivider()
        SwitchRow("まとめて送信は貼り付けで送る", "相手のクリップボード経由。OS も配列も日本語入力も関係なくなります", paste.value) { paste.value = it }
        HorizontalDivider()
        SwitchRow("クリップボードを同期", "コピーした文字を互いに持ち合います", clip.value) { clip.value = it }
    }
}
