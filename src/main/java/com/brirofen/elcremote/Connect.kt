package com.brirofen.elcremote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Connects to the typed device ID: refuses an ID that is not 9 digits, looks the device up, then
 * starts a [RemoteSession] with the saved passcode (empty: the session asks for it) and hands it on.
 * [busy] is set while the lookup runs.
 */
fun connect(
    focus: FocusManager,
    scope: CoroutineScope,
    id: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
    onConnect: (RemoteSession) -> Unit,
    ctx: Context,
) {
    val target = digitsOnly(id.value)
    if (target.length != 9) { msg.value = "端末IDは 9 桁の数字です"; return }
    if (busy.value) return
    busy.value = true; msg.value = ""
    scope.launch {
        try {
            val info = Api.deviceInfo(target)
            if (info == null) { msg.value = "端末 ${formattedId(target)} が見つかりません"; return@launch }
            val session = RemoteSession(ctx, target, AppConfig.passcodeFor(target) ?: "", info.name)
            session.start()
            onConnect(session)
        } finally {
            busy.value = false
        }
    }
}
