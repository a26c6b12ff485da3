package com.brirofen.elcremote

suspend fun delayedConnect(
    focus: androidx.compose.ui.focus.FocusManager,
    scope: kotlinx.coroutines.CoroutineScope,
    id: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onConnect: (RemoteSession) -> Unit,
    context: android.content.Context
) {
    // Waits 150 ms before connecting. If the calling coroutine is cancelled during this wait,
    // connect never runs.
    kotlinx.coroutines.delay(150)
    connect(focus, scope, id, msg, busy, onConnect, context)
}
