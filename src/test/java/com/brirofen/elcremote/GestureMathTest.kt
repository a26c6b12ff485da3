package com.brirofen.elcremote

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The frame mapping and pan limits that touch control rests on. */
class GestureMathTest {
    // A 1000×500 frame fitted into a 500×500 box: base 0.5, drawn 500×250, centred.
    private fun geom() = Geom().apply { boxW = 500f; boxH = 500f; fw = 1000f; fh = 500f; base = 0.5f }

    @Test
    fun screenToFrameUndoesScaleCentringAndPan() {
        val g = geom()
        val zoom = mutableStateOf(1f); val panX = mutableStateOf(0f); val panY = mutableStateOf(0f)
        assertEquals(500f to 250f, screenToFrame(g, panX, zoom, panY, 250f, 250f))
        assertEquals(0f to 0f, screenToFrame(g, panX, zoom, panY, 0f, 125f))
        // Outside the drawn frame is clamped to its edge.
        assertEquals(1000f to 500f, screenToFrame(g, panX, zoom, panY, 600f, 490f))
        // Zoom 2 with the frame moved 100 px right: the box centre shows frame x 400.
        zoom.value = 2f; panX.value = 100f
        assertEquals(400f to 250f, screenToFrame(g, panX, zoom, panY, 250f, 250f))
    }

    @Test
    fun clampPanKeepsTheFrameOnScreen() {
        val g = geom()
        val zoom = mutableStateOf(1f); val panX = mutableStateOf(300f); val panY = mutableStateOf(-300f)
        // Smaller than the box: the frame stays inside it (500 wide: no room; 250 high: ±125).
        clampPan(g, zoom, panX, panY)
        assertEquals(0f, panX.value); assertEquals(-125f, panY.value)
        // Zoom 4 (2000×1000 on screen): the frame must cover the box, ±750 / ±250.
        zoom.value = 4f; panX.value = 900f; panY.value = 100f
        clampPan(g, zoom, panX, panY)
        assertEquals(750f, panX.value); assertEquals(100f, panY.value)
    }

    @Test
    fun aMenuOpenedNearTheTopOrBottomKeepsItsOuterChipsInTheBox() {
        // At density 1: r1 = 120 px, and a picked chip is 40 px across.
        val top = RadialLayout(Offset(0f, 10f), true, 800f, Density(1f))
        val bottom = RadialLayout(Offset(0f, 790f), true, 800f, Density(1f))
        assertTrue(top.topPos(0, 9).y >= 20f)
        assertTrue(bottom.topPos(8, 9).y <= 780f)
    }
}
