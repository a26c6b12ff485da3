package com.brirofen.elcremote

import androidx.compose.foundation.text.KeyboardActionScope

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
