/*
 * Shows a modal consent dialog saying the host will view the shared screen and perform taps and
 * swipes for a paired device, and reports the user's choice through two callbacks.
 */
package com.brirofen.elcremote

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Prominent disclosure shown before the user enables the accessibility service.
 * [onAgree] accepts it, [onCancel] dismisses it.
 */
@Composable
fun AccessibilityDisclosureDialog(onCancel: () -> Unit, onAgree: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onAgree) { Text("I agree") } },
        modifier = Modifier,
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Allow control on this phone?") },
        text = {
            Text(
                "ELC Remote Host can see the screen you're sharing and perform taps and swipes " +
                    "to let a connected ELC device control this phone remotely.\n\n" +
                    "This helper never sends on-screen text, touched/focused field contents, or " +
                    "credentials anywhere. The only thing it shares off your phone is the screen " +
                    "image itself, over an end-to-end encrypted stream to a device you paired " +
                    "from your authorized Owner's account — and only for as long as that " +
                    "pairing is approved and this sharing session is active."
            )
        },
    )
}
