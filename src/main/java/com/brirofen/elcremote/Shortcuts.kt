/*
 * Shows a bottom-sheet editor for a list of keyboard shortcuts and defines the default set it can
 * reset to. The sheet copies the saved shortcuts into a snapshot state list once. The user can
 * reorder, delete, reset or add entries, and every change writes the whole list back through
 * persist. Pressing add switches the sheet to a second mode, where a name field and a key grid
 * build a combination of up to six key codes before it is appended. Both modes share the
 * remembered name and keys state, which is cleared each time add mode starts.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =====================================================================
// ショートカット編集シート
// =====================================================================

val defaultShortcuts: List<Shortcut> = listOf(
    Shortcut("sc-copy", "コピー", listOf("Mod", "KeyC")),
    Shortcut("sc-paste", "貼り付け", listOf("Mod", "KeyV")),
    Shortcut("sc-cut", "切り取り", listOf("Mod", "KeyX")),
    Shortcut("sc-undo", "元に戻す", listOf("Mod", "KeyZ")),
    Shortcut("sc-all", "全選択", listOf("Mod", "KeyA")),
    Shortcut("sc-switch", "アプリ切替", listOf("Mod2", "Tab")),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShortcutEditorSheet(os: String, layout: String, onDismiss: () -> Unit) {
    // The list is loaded from AppConfig only once, because remember has no keys, so saves made
    // elsewhere while the sheet stays open are not picked up.
    val list = remember { mutableStateListOf<Shortcut>().also { it.addAll(AppConfig.getShortcuts()) } }
    // Switches the sheet between the list-with-buttons view and the add form.
    var adding by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // Holds key codes in the order they were tapped; nothing stops the same code being added
    // twice.
    val keys = remember { mutableStateListOf<String>() }  // 追加中の組み合わせ

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("ショートカット", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.titleMedium)
        Text("円弧メニューには先頭 6 件が並びます。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
            color = Color(0xFF9AA0AA), fontSize = 12.sp)

        // The fixed height keeps the list scrolling inside the sheet instead of pushing the
        // buttons off screen.
        LazyColumn(Modifier.fillMaxWidth().height(240.dp)) {
            itemsIndexed(list) { index, s ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(8.dp)) {
                        Text(s.name)
                        Text(s.label(os, layout), color = Color(0xFF9AA0AA), fontSize = 12.sp)
                    }
                    // removeAt returns the moved item and add puts it back one slot higher. For
                    // example, index 2 in [a, b, c] gives [a, c, b]. The guard keeps the first row
                    // from going to index -1.
                    IconButton({ if (index > 0) { list.add(index - 1, list.removeAt(index)); persist(list) } }) {
                        Icon(Icons.Default.ArrowUpward, "上へ")
                    }
                    // At the last index the guard makes this a no-op, since index + 1 would be
                    // past the end.
                    IconButton({ if (index < list.size - 1) { list.add(index + 1, list.removeAt(index)); persist(list) } }) {
                        Icon(Icons.Default.ArrowDownward, "下へ")
                    }
                    // Deleting saves at once, with no confirmation and no undo.
                    IconButton({ list.removeAt(index); persist(list) }) {
                        Icon(Icons.Default.Delete, "削除")
                    }
                }
            }
        }

        if (!adding) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Clearing name and keys here drops any half-finished input left after pressing
                // back.
                Button({ adding = true; name = ""; keys.clear() }) {
                    Icon(Icons.Default.Add, null); Text("ショートカットを追加")
                }
                // Replaces the whole list with defaultShortcuts and saves, discarding every custom
                // entry.
                TextButton({ list.clear(); list.addAll(defaultShortcuts); persist(list) }) { Text("既定に戻す") }
                TextButton(onDismiss) { Text("閉じる") }
            }
        } else {
            Column(Modifier.padding(12.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(),
                    label = { Text("名前") }, singleLine = true)
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the current combination with key labels joined by "+", in tap order.
                    Text(if (keys.isEmpty()) "キーを選んでください"
                         else keys.joinToString("+") { keyLabel(it, os, layout) },
                        Modifier.weight(1f))
                    TextButton(onClick = { keys.clear() }) { Text("クリア") }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(72.dp),
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                ) {
                    // Each entry supplies a code, which is stored, and a label, which is only
                    // displayed.
                    items(allSelectableKeys(os, layout)) { k ->
                        Box(Modifier.padding(3.dp)) {
                            OutlinedButton({
                                // Caps a combination at six keys; taps after the sixth are
                                // ignored.
                                if (keys.size < 6) keys.add(k.code)
                            }, contentPadding = PaddingValues(4.dp)) {
                                Text(k.label, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button({
                        // Repeats the enabled check so an empty combination can never be saved.
                        if (keys.isNotEmpty()) {
                            val id = Shortcut.newId()
                            // A blank or whitespace-only name falls back to the joined key labels.
                            // For example, keys Mod and KeyC give their two labels joined by "+".
                            val label = if (name.isBlank()) {
                                keys.joinToString("+") { keyLabel(it, os, layout) }
                            } else name
                            // toList makes a separate copy, so clearing keys later does not change
                            // the saved shortcut.
                            val k = keys.toList()
                            // Returns to list mode; name and keys stay set until the next add
                            // starts.
                            list.add(Shortcut(id, label, k)); persist(list); adding = false
                        }
                    }, enabled = keys.isNotEmpty()) { Text("追加") }
                    // Leaves the form without saving anything.
                    TextButton({ adding = false }) { Text("戻る") }
                }
            }
        }
        // Adds empty space below the last row of the sheet.
        Box(Modifier.height(16.dp).background(Color.Transparent))
    }
}
/**
 * Passes a plain List copy to AppConfig rather than the state list itself, and always saves the
 * full list in its current order.
 */
private fun persist(list: SnapshotStateList<Shortcut>) { AppConfig.saveShortcuts(list.toList()) }
