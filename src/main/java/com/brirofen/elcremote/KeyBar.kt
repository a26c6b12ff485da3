/*
 * Builds the session's on-screen keyboard: three horizontally scrolling rows of key buttons above
 * a text field. A modifier key toggles a held entry in mods, and any other key is pressed and then
 * releases whatever mods holds. The text field either types each edit as it happens or, when
 * direct input is off, waits for the send button. The send button sends the whole text as
 * keystrokes, or places it on the host clipboard and presses the OS's paste shortcut. BarButton
 * draws every key, and the session screen's monitor bar reuses it.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The key bar (modifiers held in [mods] until the next key) and the text field: with
 * `AppConfig.directInput` each typed character goes out at once, else the send button sends the text.
 */
@Composable
fun KeyBar(session: RemoteSession, os: String, layout: String, mods: SnapshotStateMap<String, Boolean>,
           text: MutableState<String>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().background(Color(0xE6161A20)).padding(4.dp)) {
        // Each row is composed by its own call, so each remembers its own scroll state and scrolls
        // independently.
        listOf(keyBarRow1(os), keyBarRow2(layout), keyBarRow3()).forEach { row ->
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                row.forEach { k ->
                    BarButton(k.label, mods[k.code] == true) {
                        if (k.code in MODIFIER_CODES) toggleModifier(session, mods, k.code) else pressKey(session, mods, k.code)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { v ->
                val old = text.value
                // The edit is diffed against the old text. For example, "ab" to "abc" types "c",
                // and "abc" to "a" sends two Backspaces. A change in the middle, such as "abc" to
                // "axc", sends nothing, yet the field still takes the new value.
                if (AppConfig.directInput) {
                    // Added characters are typed; removed ones are deleted with Backspace.
                    if (v.startsWith(old)) typeText(session, mods, v.substring(old.length), layout)
                    else if (old.startsWith(v)) repeat(old.length - v.length) { pressKey(session, mods, "Backspace") }
                }
                text.value = v
            }, Modifier.weight(1f), placeholder = { Text("ここに入力") })
            // With pasteSend on, the text goes to the host clipboard and then Mod+V is sent, with
            // Mod resolved for os. Either way, the field is cleared after sending.
            if (!AppConfig.directInput) IconButton(onClick = {
                if (AppConfig.pasteSend) { session.sendClip(text.value); sendKeys(session, listOf(resolveToken("Mod", os), "KeyV")) }
                else typeText(session, mods, text.value, layout)
                text.value = ""
            }) { Icon(Icons.AutoMirrored.Filled.Send, "送る", tint = Color.White) }
        }
    }
}

/** A button of the session's bottom bars: [label] on grey, blue while [on]. */
@Composable
fun BarButton(label: String, on: Boolean, onClick: () -> Unit) {
    Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(2.dp)
        .background(if (on) Color(0xFF3B7BF0) else Color(0xFF2A2F38), RoundedCornerShape(6.dp))
        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp))
}
