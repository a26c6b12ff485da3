/*
 * Renders the connect card: a label, a numeric ID field with a connect button beside it, and an
 * optional status line below. The caller owns the id, msg and busy states and passes them in by
 * reference. Typing writes into id, and both the Go key action and the button hand those three
 * states, plus focus, scope, ctx and onConnect, to the connect logic. The button's enabled flag
 * and the message line are read from busy and msg during composition, so they update whenever that
 * logic changes them.
 */
package com.brirofen.elcremote

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ID入力（9桁→自動ハイフン）・接続
class HomeScreenConnectContent(private val focus: FocusManager, private val scope: CoroutineScope, private val onConnect: (RemoteSession) -> Unit, private val ctx: Context, private val id: MutableState<String>, private val msg: MutableState<String>, private val busy: MutableState<Boolean>) {
    /**
     * An extension on ColumnScope, so a caller inside a Card or Column runs it through
     * with(instance) { invoke() }.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(12.dp)) {
            Text("接続先の端末ID", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val idState by id
                // The remember keys are focus, scope, onConnect and ctx only, so a new Go action
                // is built just when one of those four changes; id, msg and busy are not keys.
                val onGo: KeyboardActionScope.() -> Unit = remember(focus, scope, onConnect, ctx) {
                    HomeScreenKeyboardActionLambda(focus, scope, id, msg, busy, onConnect, ctx)
                }
                val style: TextStyle = TextStyle(fontSize = 22.sp, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
                // Has no remember keys, so this lambda is built once for the slot and keeps
                // writing to the id state it captured then.
                val onValueChange: (String) -> Unit = remember {
                    {
                        // Keeps at most nine characters and formats only when exactly nine remain.
                        // For example, "12345" is stored as typed, while a ten-character result is
                        // cut to nine and then formatted.
                        val d = digitsOnly(it).take(9)
                        id.value = if (d.length == 9) formattedId(d) else d
                    }
                }
                OutlinedTextField(
                    value = idState, onValueChange = onValueChange, modifier = Modifier.weight(1f),
                    readOnly = false, textStyle = style, placeholder = { Text("000-000-000") }, isError = false,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = onGo), singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                val onClick: () -> Unit = remember(focus, scope, onConnect, ctx) { { connect(focus, scope, id, msg, busy, onConnect, ctx) } }
                Button(onClick = onClick, enabled = !busy.value) { Text("接続") }
            }
            val msgValue by msg
            if (msgValue.isNotEmpty()) Text(msgValue, color = Color(0xFFFFB020), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
