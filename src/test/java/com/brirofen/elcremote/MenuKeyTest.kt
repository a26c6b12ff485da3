/*
 * Builds a RadialItem tree from every MenuKey entry and checks MenuKey.arrange. Saved keys come
 * first, the rest follow in entry order, hidden keys are dropped, and a per-parent list reorders
 * children.
 */
package com.brirofen.elcremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import org.junit.Assert.assertEquals
import org.junit.Test

/** How the radial menu's items are ordered and hidden. */
class MenuKeyTest {
    private fun item(k: MenuKey) = RadialItem(k.title, k.icon, key = k.key,
        children = k.children.map { RadialItem(it.title, it.icon, key = it.key) })
    private val items = MenuKey.entries.map { item(it) }

    @Test
    fun savedOrderFirstThenDefaultsLessHidden() {
        // zoom and keyboard lead as saved, files is hidden, and the remaining six keep entry
        // order.
        val out = MenuKey.arrange(items, listOf("zoom", "keyboard"), setOf("files"))
        assertEquals(listOf("zoom", "keyboard", "session", "screen", "shortcuts", "clipboard", "input", "disconnect"),
            out.map { it.key })
    }

    @Test
    fun childrenFollowTheirSavedOrderAndHiddenOnesGo() {
        // zoom.in is hidden, the saved zoom.200 and zoom.fit come first, and zoom.out follows.
        val out = MenuKey.arrange(items, listOf("zoom"), setOf("zoom.in"), mapOf("zoom" to listOf("zoom.200", "zoom.fit")))
        assertEquals(listOf("zoom.200", "zoom.fit", "zoom.out"), out.first().children.map { it.key })
    }

    @Test
    fun allHiddenGivesTheItemsBack() {
        val two = listOf(RadialItem("a", Icons.Default.Info, key = "keyboard"), RadialItem("b", Icons.Default.Info, key = "screen"))
        // Hiding every item would leave an empty menu, so arrange returns the input list as it
        // was.
        assertEquals(two, MenuKey.arrange(two, emptyList(), setOf("keyboard", "screen")))
    }
}
