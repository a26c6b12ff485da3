/*
 * Checks keyFor, formattedId and digitsOnly as plain functions, with no Android runtime.
 */
package com.brirofen.elcremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Typing text as keys, and the shown device ID. */
class KeyRulesTest {
    @Test
    fun keyForResolvesByLayout() {
        assertEquals("KeyA" to false, keyFor('a', LAYOUT_US))
        // The Boolean says whether Shift is held: '@' is Shift+Digit2 on US but has its own
        // unshifted key on JIS.
        assertEquals("KeyB" to true, keyFor('B', LAYOUT_US))
        assertEquals("Digit2" to true, keyFor('@', LAYOUT_US))
        assertEquals("BracketLeft" to false, keyFor('@', LAYOUT_JIS))
        assertEquals("Enter" to false, keyFor('\n', LAYOUT_JIS))
        assertNull(keyFor('あ', LAYOUT_JIS))
    }

    @Test
    fun formattedIdGroupsNineDigitsOnly() {
        assertEquals("123 456 789", formattedId("123456789"))
        // Only exactly nine digits are grouped; five digits come back unchanged.
        assertEquals("12345", formattedId("12345"))
        assertEquals("123456789", digitsOnly("123-456 789"))
    }
}
