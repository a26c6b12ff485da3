/*
 * Draws one radio-style settings row in which the whole row, not only the button, takes the tap
 * and reports it through onClick.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A settings row: a radio button, a title with a subtitle; the whole row selects. */
@Composable
fun ChoiceRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the button takes no taps of its own; the row's selectable modifier
        // handles them, and a tap anywhere on the row calls onClick once.
        RadioButton(selected = selected, onClick = null)
        // weight(1f) gives the text column all the width the button leaves.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(title, fontSize = 14.sp)
            Text(subtitle, color = Color.Gray, fontSize = 11.sp)
        }
    }
}
