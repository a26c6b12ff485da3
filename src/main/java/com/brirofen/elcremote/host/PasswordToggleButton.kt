/*
 * Compose icon button that flips a caller-owned boolean, showing the action a tap would take: hide
 * when the password is visible, show otherwise.
 */
package com.brirofen.elcremote.host

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordToggleButton(showPass: MutableState<Boolean>) {
    // Because the state belongs to the caller, flipping it also recomposes any field that reads
    // the same state.
    IconButton(onClick = { showPass.value = !showPass.value }) {
        Icon(
            if (showPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            if (showPass.value) "隠す" else "表示",
        )
    }
}
