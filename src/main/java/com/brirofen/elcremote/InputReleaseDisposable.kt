/*
 * On Compose disposal, saves the current text as a draft under session.targetId, then sends
 * release input messages to the remote side for the held keys and the drag lock.
 */
package com.brirofen.elcremote

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/** 破棄時に下書きを保存し、押しっぱなしの修飾キーとドラッグロックをリモート側で解放する。 */
class InputReleaseDisposable(
    private val session: RemoteSession,
    private val mods: SnapshotStateMap<String, *>,
    private val text: MutableState<String>,
    private val dragLock: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // 入力途中の文字を接続先ごとに保存
        AppConfig.setDraft(session.targetId, text.value)
        // 押しっぱなしの修飾キー／ドラッグロックをリモート側で解放
        for (key in mods.keys.toList()) {
            session.sendInput(JSONObject().put("t", "ku").put("code", key))
        }
        // dragLock is only read here, never reset, and nothing is sent when it is false.
        if (dragLock.value) {
            session.sendInput(JSONObject().put("t", "mu").put("b", 0))
        }
    }
}
