/*
 * Collects text strings from a flow. When AppConfig.clipSync is on, it records each one in
 * lastClip, copies it to the system clipboard as plain text and then shows a toast through say.
 */
package com.brirofen.elcremote

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 設定でONならPCのクリップボードを端末へ取り込む。
 * 受信時に前回値を保持する。
 */
class ClipSyncCollector(
    private val scope: CoroutineScope,
    private val lastClip: MutableState<String?>,
    private val clipboard: ClipboardManager?,
    private val toast: MutableState<String?>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // When sync is off, lastClip is also left unchanged, so it only ever holds synced values.
        if (!AppConfig.clipSync) return
        // lastClip is set before the clipboard write, so it still updates when clipboard is null
        // or the write throws.
        lastClip.value = value
        try {
            (clipboard ?: return).setPrimaryClip(ClipData.newPlainText("elc-remote", value))
        } catch (_: Throwable) {
            // クリップボード設定の失敗は無視する（ログに出さない）
            return
        }
        // The toast shows only once the clipboard holds the text.
        say(toast, "PC のコピーを取り込みました")
    }
}
