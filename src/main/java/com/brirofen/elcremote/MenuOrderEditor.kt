/*
 * A Compose editor for the order and visibility of menu entries, and of the child entries inside
 * some of them; every change is written straight to AppConfig. MenuOrderEditor owns the top-level
 * order, the set of hidden keys and which row is expanded. When a row is expanded,
 * ChildOrderEditor is shown beneath it. The child editor keeps its own child order, saved per
 * parent key. It shares the parent's hidden set through a callback, so parent and child keys sit
 * in one set and are saved by the parent's save().
 */
package com.brirofen.elcremote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** メニューの順序と表示/非表示を上下ボタンで編集する簡易エディタ。 */
@Composable
fun MenuOrderEditor() {
    var order by remember {
        // Saved keys that MenuKey.of cannot resolve are dropped, and default keys not yet saved
        // are appended. If B then A were saved and the defaults are A, B, C, the order becomes B,
        // A, C.
        val saved = AppConfig.menuOrder.mapNotNull { MenuKey.of(it) }
        mutableStateOf(saved + MenuKey.defaultOrder.filter { it !in saved })
    }
    // Holds key strings, not MenuKey values. Rows test membership with key.key.
    var hidden by remember { mutableStateOf(AppConfig.menuHidden) }
    // Holds the row whose child editor is open, or null when none is open. At most one row is open
    // at a time.
    val (selected, setSelected) = remember { mutableStateOf<MenuKey?>(null) }
    // Writes both order and hidden on every call, so each action persists the whole state.
    fun save() {
        AppConfig.menuOrder = order.map { it.key }
        AppConfig.menuHidden = hidden
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        order.forEachIndexed { i, key ->
            val isHidden = key.key in hidden
            Row(Modifier.fillMaxWidth().background(Color(0xFF1B1F27), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(key.icon, null, Modifier.size(18.dp), tint = if (isHidden) Color.Gray else Color.White)
                Spacer(Modifier.width(10.dp))
                // Only entries with childrenFixed get a tappable title and an expand arrow.
                // Tapping the open row again closes it.
                if (key.childrenFixed) {
                    Text(key.title, color = if (isHidden) Color.Gray else Color.White, fontSize = 14.sp,
                        modifier = Modifier.clickable { setSelected(if (selected == key) null else key) })
                    Spacer(Modifier.width(6.dp))
                    Icon(if (selected == key) Icons.Default.KeyboardArrowUp else Icons.Default.ChevronRight,
                        contentDescription = "中の並び", Modifier.size(16.dp), tint = Color.Gray)
                } else Text(key.title, color = if (isHidden) Color.Gray else Color.White, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Toggles this key's membership in the hidden set, then persists it.
                IconButton(onClick = { hidden = if (isHidden) hidden - key.key else hidden + key.key; save() }) {
                    Icon(if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (isHidden) "出す" else "隠す",
                        tint = if (isHidden) Color.Gray else MaterialTheme.colorScheme.primary)
                }
                // Builds a new list instead of mutating in place, so the state assignment is seen
                // by Compose. removeAt(i) then add(i - 1) swaps the item with the one above it: at
                // i = 2, A, B, C becomes A, C, B.
                IconButton(enabled = i > 0, onClick = { if (i > 0) { order = order.toMutableList().also { it.add(i - 1, it.removeAt(i)) }; save() } }) { Text("▲") }
                // Mirror of the move-up step: at i = 0, A, B, C becomes B, A, C.
                IconButton(enabled = i < order.size - 1, onClick = { if (i < order.size - 1) { order = order.toMutableList().also { it.add(i + 1, it.removeAt(i)) }; save() } }) { Text("▼") }
            }
            // The callback replaces the shared hidden set and saves through this function's
            // save().
            if (selected == key) ChildOrderEditor(key, hidden) { hidden = it; save() }
        }
        // Restores the default top-level order and unhides every key.
        TextButton(onClick = { order = MenuKey.defaultOrder; hidden = emptySet(); save() }) { Text("並びを初期化") }
    }
}

/** メニュー中の「中の並び編集」展開部。親行をタップで展開。 */
@Composable
private fun ChildOrderEditor(key: MenuKey, hidden: Set<String>, setHidden: (Set<String>) -> Unit) {
    // Keyed on the parent, so another parent gets a freshly built list. Saved child keys not found
    // in key.children are dropped, and unsaved children are appended.
    var children by remember(key) {
        val saved = AppConfig.menuChildOrder[key.key]?.mapNotNull { k -> key.children.find { it.key == k } } ?: emptyList()
        mutableStateOf(saved + key.children.filter { it !in saved })
    }
    // Replaces only this parent's entry in the map and leaves other parents' child orders as they
    // are.
    fun save() { AppConfig.menuChildOrder = AppConfig.menuChildOrder + (key.key to children.map { it.key }) }
    Column(Modifier.padding(start = 24.dp, bottom = 6.dp, top = 2.dp), verticalArrangement = Arrangement.Top) {
        children.forEachIndexed { i, c ->
            val isHidden = c.key in hidden
            Row(Modifier.fillMaxWidth().background(Color(0xFF12151B), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(c.icon, null, Modifier.size(16.dp), tint = if (isHidden) Color.Gray else Color.White)
                Spacer(Modifier.width(10.dp))
                Text(c.title, color = if (isHidden) Color.Gray else Color.White, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // Visibility goes through the parent's callback, which persists it. The child
                // order is not saved here.
                IconButton(onClick = { setHidden(if (isHidden) hidden - c.key else hidden + c.key) }) {
                    Icon(if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (isHidden) "出す" else "隠す",
                        tint = if (isHidden) Color.Gray else MaterialTheme.colorScheme.primary)
                }
                // Same swap as the top-level move-up, saved under this parent's key.
                IconButton(enabled = i > 0, onClick = { if (i > 0) { children = children.toMutableList().also { it.add(i - 1, it.removeAt(i)) }; save() } }) { Text("▲") }
                // Same swap as the top-level move-down, saved under this parent's key.
                IconButton(enabled = i < children.size - 1, onClick = { if (i < children.size - 1) { children = children.toMutableList().also { it.add(i + 1, it.removeAt(i)) }; save() } }) { Text("▼") }
            }
        }
    }
}
