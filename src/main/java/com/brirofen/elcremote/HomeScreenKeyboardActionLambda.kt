/*
 * Turns the ID field's keyboard action into a connect request: the class captures the connection
 * inputs and forwards each call to keyboardAction, which clears focus and launches delayedConnect.
 */
package com.brirofen.elcremote

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the function type lets an instance be passed directly wherever a
 * KeyboardActionScope callback is expected.
 */
class HomeScreenKeyboardActionLambda(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val id: MutableState<String>,
    private val msg: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onConnect: (RemoteSession) -> Unit,
    private val context: Context
) : (KeyboardActionScope) -> Unit {
    override operator fun invoke(actionScope: KeyboardActionScope) = keyboardAction(focus, scope, id, msg, busy, onConnect, context, actionScope)
}

/** The ID field's Go: closes the keyboard, then connects in [scope] after a short wait. */
fun keyboardAction(
    focus: FocusManager,
    scope: CoroutineScope,
    id: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
    onConnect: (RemoteSession) -> Unit,
    context: Context,
    @Suppress("UNUSED_PARAMETER") actionScope: KeyboardActionScope,
) {
    focus.clearFocus()
    // Launching instead of suspending lets this callback return at once while the wait and connect
    // run in scope.
    scope.launch { delayedConnect(focus, scope, id, msg, busy, onConnect, context) }
}
