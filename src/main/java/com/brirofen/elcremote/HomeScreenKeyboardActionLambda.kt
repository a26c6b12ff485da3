package com.brirofen.elcremote

import androidx.compose.foundation.text.KeyboardActionScope
import kotlinx.coroutines.launch

class HomeScreenKeyboardActionLambda(
    private val focus: androidx.compose.ui.focus.FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val id: androidx.compose.runtime.MutableState<String>,
    private val msg: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val onConnect: (RemoteSession) -> Unit,
    private val context: android.content.Context
) : (KeyboardActionScope) -> Unit {
    /**
     * Lets keyboardAction be passed where a keyboard action function is expected. The captured
     * state and the action scope are handed on unchanged.
     */
    override operator fun invoke(actionScope: KeyboardActionScope) = keyboardAction(focus, scope, id, msg, busy, onConnect, context, actionScope)
}

/** The ID field's Go: closes the keyboard, then connects in [scope] after a short wait. */
fun keyboardAction(
    focus: androidx.compose.ui.focus.FocusManager,
    scope: kotlinx.coroutines.CoroutineScope,
    id: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onConnect: (RemoteSession) -> Unit,
    context: android.content.Context,
    @Suppress("UNUSED_PARAMETER") actionScope: KeyboardActionScope,
) {
    focus.clearFocus()
    scope.launch { delayedConnect(focus, scope, id, msg, busy, onConnect, context) }
}
