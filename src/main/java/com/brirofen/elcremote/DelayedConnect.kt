/*
 * Suspends for 150 milliseconds, then passes every argument unchanged to connect, so the
 * connection attempt starts after a short pause in the caller's coroutine.
 */
package com.brirofen.elcremote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

suspend fun delayedConnect(
    focus: FocusManager,
    scope: CoroutineScope,
    id: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
    onConnect: (RemoteSession) -> Unit,
    context: Context
) {
    kotlinx.coroutines.delay(150)
    connect(focus, scope, id, msg, busy, onConnect, context)
}
