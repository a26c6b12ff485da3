/*
 * Defines the top items of the radial menu, each with a stored key, a Japanese title and an icon,
 * and the fixed sub-items it opens. The companion maps keys back to entries and reorders a list of
 * RadialItem: arrange walks the saved order, then fills in the remaining keys in defaultOrder, and
 * passes each picked item to arrangeKids, which applies the same scheme to its children. One
 * hidden set serves both levels, and child keys carry their parent's key and a dot as a prefix, so
 * they stay distinct from top-level keys.
 */
package com.brirofen.elcremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.ui.graphics.vector.ImageVector

/** 円形メニューのトップ項目。表示順は並べ替え可能。 */
enum class MenuKey(val key: String, val title: String, val icon: ImageVector) {
    /**
     * The key strings, not the enum names, are what saved order, hidden and childOrder values
     * refer to, so changing one makes saved values naming the old string stop matching.
     */
    KEYBOARD("keyboard", "キーボード", Icons.Default.Keyboard),
    SESSION("session", "セッション設定", Icons.Default.Tune),
    SCREEN("screen", "画面", Icons.Default.Monitor),
    SHORTCUTS("shortcuts", "ショートカット", Icons.Default.Bolt),
    CLIPBOARD("clipboard", "クリップボード", Icons.Default.ContentPaste),
    ZOOM("zoom", "ズーム", Icons.Default.ZoomIn),
    INPUT("input", "入力", Icons.Default.TouchApp),
    FILES("files", "撮影・ファイル", Icons.Default.PhotoCamera),
    DISCONNECT("disconnect", "切断", Icons.Default.CallEnd);

    /** 開いたときのサブ項目（タブ）。空ならファンを開かず直接動作する項目。 */
    val children: List<MenuChild>
        get() = when (this) {
            // An empty list makes childrenFixed false: these items act on tap, except SHORTCUTS,
            // whose fan the session screen fills with the saved shortcuts.
            KEYBOARD, DISCONNECT, SCREEN, SHORTCUTS -> emptyList() // 単発動作
            SESSION -> listOf(
                MenuChild("session.layout", "キーボード配列", Icons.Default.Keyboard),
                MenuChild("session.os", "キー OS", Icons.Default.Computer),
                MenuChild("session.auto", "自動判定に戻す", Icons.Default.AutoFixHigh),
                MenuChild("session.quality", "画質", Icons.Default.Tune),
                MenuChild("session.info", "接続先の情報", Icons.Default.Info),
            )
            CLIPBOARD -> listOf(
                MenuChild("clipboard.push", "PC へ送る", Icons.Default.ContentCopy),
                MenuChild("clipboard.pull", "PC から取得", Icons.Default.ContentPaste),
                MenuChild("clipboard.sync", "自動同期", Icons.Default.Sync),
            )
            ZOOM -> listOf(
                MenuChild("zoom.fit", "フィット", Icons.Default.Fullscreen),
                MenuChild("zoom.in", "拡大", Icons.Default.ZoomIn),
                MenuChild("zoom.out", "縮小", Icons.Default.ZoomOut),
                MenuChild("zoom.200", "200%", Icons.Default.ZoomIn),
            )
            INPUT -> listOf(
                MenuChild("input.mode", "タッチの仕方", Icons.Default.TouchApp),
                MenuChild("input.draglock", "ドラッグロック", Icons.Default.PanTool),
                MenuChild("input.scrollpad", "スクロールパッド", Icons.Default.UnfoldMore),
                MenuChild("input.cursor", "カーソル表示", Icons.Default.Visibility),
            )
            FILES -> listOf(
                MenuChild("files.shot", "スクリーンショット", Icons.Default.PhotoCamera),
                MenuChild("files.still", "高画質スクショ", Icons.Default.Hd),
                MenuChild("files.files", "ファイル", Icons.Default.Folder),
            )
        }

    /** サブ項目を持つ（開くとファンが出る）か。 */
    val childrenFixed: Boolean
        get() = children.isNotEmpty()

    companion object {
        // Example: with an item for every key, order ["zoom", "keyboard"] and hidden {"files"}
        // give ZOOM, KEYBOARD, SESSION, SCREEN, SHORTCUTS, CLIPBOARD, INPUT, DISCONNECT.
        val defaultOrder: List<MenuKey> = listOf(
            KEYBOARD, SESSION, SCREEN, SHORTCUTS, CLIPBOARD, ZOOM, INPUT, FILES, DISCONNECT,
        )

        // Matches the key field rather than the enum name, and gives null for any string no entry
        // carries.
        fun of(key: String): MenuKey? = entries.firstOrNull { it.key == key }

        /**
         * 保存された順序と非表示設定に従って、メニュー項目を並べ替え・除外し、
         * 保存された順序にない項目を既定の順序で末尾に追加します。
         * キーごとの子項目の順序も指定できます。結果が空なら元の項目を返します。
         */
        fun arrange(
            items: List<RadialItem>,
            order: List<String>,
            hidden: Set<String>,
            childOrder: Map<String, List<String>> = emptyMap(),
        ): List<RadialItem> {
            // Items with an empty key cannot be placed and are left out here; if two items share a
            // key, associateBy keeps the last one.
            val byKey = items.filter { it.key.isNotEmpty() }.associateBy { it.key }
            // Only keys named in order or in defaultOrder reach out, so an item with any other key
            // is dropped unless the fallback at the end applies.
            val out = mutableListOf<RadialItem>()
            // Records keys already placed from the saved order so the default-order pass does not
            // add them a second time.
            val seen = mutableSetOf<String>()
            // 保存された順序の項目。非表示の項目は除外。
            (order.asSequence().filter { it !in hidden }.mapNotNull { byKey[it] })
                .forEach { item -> out += arrangeKids(childOrder, hidden, item); seen += item.key }
            // 残りを既定の順序で末尾に追加。非表示の項目は除外。
            defaultOrder.asSequence()
                .map { it.key }
                .filter { it !in seen && it !in hidden }
                .mapNotNull { byKey[it] }
                .forEach { out += arrangeKids(childOrder, hidden, it) }
            // Falls back to the untouched input when nothing survives, such as every key hidden or
            // no item key matching, so a non-empty input never yields an empty menu; hidden items
            // then show too.
            return if (out.isNotEmpty()) out else items
        }

        private fun arrangeKids(
            childOrder: Map<String, List<String>>,
            hidden: Set<String>,
            item: RadialItem
        ): RadialItem {
            // An item whose children all lack keys keeps its children exactly as given.
            if (item.children.none { it.key.isNotEmpty() }) return item
            val byK = item.children.filter { it.key.isNotEmpty() }.associateBy { it.key }
            val out = mutableListOf<RadialItem>()
            // Holds child keys already placed from childOrder.
            val ck = mutableSetOf<String>()
            (childOrder[item.key] ?: emptyList()).asSequence()
                .filter { it !in hidden }
                .mapNotNull { byK[it] }
                .forEach { c -> out += c; ck += c.key }
            // The rest follow in their original order, skipping hidden ones; e.g. children fit,
            // in, out, 200 with childOrder [zoom.200, zoom.fit] and hidden {zoom.out} become 200,
            // fit, in.
            item.children.forEach { c -> if (c.key !in ck && c.key !in hidden) out += c }
            // If every child is hidden, the item keeps its full child list rather than getting
            // none.
            if (out.isEmpty()) return item
            return item.copy(children = out)
        }
    }
}
