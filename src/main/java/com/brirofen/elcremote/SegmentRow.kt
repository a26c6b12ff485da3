/*
 * Draws a settings row with a title over a single-choice segmented button row built from key–label
 * pairs. A tap reports that option's key, and the button whose key equals selected is marked.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A settings row: a title and one segmented button per (key, label) option, [selected] marked. */
@Composable
fun SegmentRow(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, fontSize = 14.sp)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // itemShape(i, options.size) gives the first and last segments their rounded outer
            // ends. If selected matches no key, no segment is marked.
            options.forEachIndexed { i, (key, label) ->
                SegmentedButton(selected = key == selected, onClick = { onSelect(key) },
                    shape = SegmentedButtonDefaults.itemShape(i, options.size)) { Text(label) }
            }
        }
    }
}
