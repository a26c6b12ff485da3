package com.brirofen.elcremote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// ── Radial math ─────────────────────────────────────────────────────────────────
// Placement + hit-testing for the fan radial, in px. Every threshold is derived from dp × Density
// once at construction and kept as a Float.
//
// Origin x is taken from the touch as is; origin y is clamped so the top ring stays inside the box.

class RadialLayout(
    rawOrigin: Offset, val fromLeft: Boolean, val boxH: Float, d: Density,
) {
    val r1: Float = with(d) { 120.dp.toPx() }        // top-wedge ring
    val r2: Float = with(d) { 92.dp.toPx() }         // child ring
    val dead: Float = with(d) { 40.dp.toPx() }       // center dead zone
    /**
     * 165dp from origin, so the band beyond r1 must be crossed before children are picked.
     */
    val childFrom: Float = with(d) { 45.dp.toPx() } + r1  // child-band start

    /**
     * The outermost wedges sit 0.966·r1 above and below origin, and a picked 40 dp chip reaches
     * 20 dp beyond that: 1.15·r1 keeps them in the box. coerceAtLeast keeps max >= min so coerceIn
     * cannot throw; when boxH < 2.3·r1, y pins to 1.15·r1.
     */
    val origin: Offset = Offset(
        rawOrigin.x,
        rawOrigin.y.coerceIn(r1 * 1.15f, (boxH - r1 * 1.15f).coerceAtLeast(r1 * 1.15f))
    )
    private val dir = if (fromLeft) 1f else -1f   // left fans rightward, right fans leftward

    fun topAngle(i: Int, n: Int): Float {
        if (n <= 1) return 0f
        val span = Math.toRadians(150.0).toFloat() // 150° fan centered on the horizontal
        // Screen y grows downward, so negative angles are above origin; n=3 gives -75°, 0°, +75°.
        return (-span / 2f) + span * i / (n - 1)
    }
    fun topPos(i: Int, n: Int): Offset {
        val a = topAngle(i, n)
        return Offset(origin.x + dir * r1 * cos(a), origin.y + r1 * sin(a))
    }
    fun childAngle(parentAngle: Float, j: Int, m: Int): Float {
        if (m <= 1) return parentAngle
        // 26° per child, capped at 110°: m=3 spans 78°, m=5 is capped at 110°.
        val span = Math.toRadians(minOf(110.0, m * 26.0)).toFloat()
        return parentAngle - span / 2f + span * j / (m - 1)
    }
    fun childPos(parent: Int, n: Int, j: Int, m: Int): Offset {
        val ca = childAngle(topAngle(parent, n), j, m)
        val p = topPos(parent, n)
        return Offset(p.x + dir * r2 * cos(ca), p.y + r2 * sin(ca))
    }

    // finger → pick: dead zone = none; band INWARD of the child band = top wedge; outward = child
    // INSIDE an already-LOCKED parent's sub-arc. Re-angling to a different top wedge while a parent is
    // locked does NOT switch target.
    fun pick(items: List<RadialItem>, finger: Offset, lockedParent: Int): RadialPick {
        val n = items.size
        if (n == 0) return RadialPick()
        val d = hypot(finger.x - origin.x, finger.y - origin.y)
        if (d < dead) return RadialPick()
        if (d < childFrom) { val t = nearestTop(items, finger); return if (t < 0) RadialPick() else RadialPick(t, -1) }
        if (lockedParent < 0 || lockedParent >= n) { val t = nearestTop(items, finger); return if (t < 0) RadialPick() else RadialPick(t, -1) }
        val kids = items[lockedParent].children
        // A locked parent with no children returns itself; otherwise a child index is always set.
        return if (kids.isEmpty()) RadialPick(lockedParent, -1) else RadialPick(lockedParent, nearestChild(lockedParent, n, kids.size, finger))
    }
    private fun nearestTop(items: List<RadialItem>, f: Offset): Int {
        val n = items.size
        // Mirror x so a right-side fan compares against the same angles as a left one.
        val ax = (f.x - origin.x) * dir
        // A finger more than 0.4·r1 behind origin, against the fan direction, picks nothing.
        if (ax < -r1 * 0.4f) return -1
        val ang = atan2(f.y - origin.y, ax)
        var best = -1; var bd = Float.MAX_VALUE
        for (i in 0 until n) { val dd = Math.abs(ang - topAngle(i, n)); if (dd < bd) { bd = dd; best = i } }
        return best
    }
    private fun nearestChild(i: Int, n: Int, m: Int, f: Offset): Int {
        val p = topPos(i, n)
        val a0 = topAngle(i, n)
        val ax = (f.x - p.x) * dir
        val ang = atan2(f.y - p.y, ax)
        var best = 0; var bd = Float.MAX_VALUE
        for (j in 0 until m) { val dd = Math.abs(ang - childAngle(a0, j, m)); if (dd < bd) { bd = dd; best = j } }
        return best
    }

}
