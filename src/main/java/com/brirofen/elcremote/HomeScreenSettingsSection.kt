/*
 * Renders the home screen's settings block inside a column: a switch bound to savePass, a divider,
 * then a row whose button clears stored passcodes through AppConfig and sets cleared so a short
 * confirmation appears beside it. Both flags are MutableStates owned by the caller, so their
 * values outlive this section's recompositions.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class HomeScreenSettingsSection(
    private val savePass: MutableState<Boolean>,
    private val cleared: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Switch for remembering passcodes, then a row to clear the saved ones
        SwitchRow(
            title = "接続先ごとに覚える",
            subtitle = "次からは入力せずに繋げます",
            checked = savePass.value,
            onChange = { savePass.value = it }
        )
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = {
                    AppConfig.clearPasscodes()
                    cleared.value = true
                },
                content = HomeScreenSingletons.clearPasscodesLabel
            )
            // Once shown, the text stays; nothing in this section sets cleared back to false.
            if (cleared.value) {
                Text("消しました", color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}
