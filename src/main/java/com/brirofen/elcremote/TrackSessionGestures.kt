/*
 * Turns the pointer events on the remote view into remote input and local view changes. The
 * gesture loop reads each event and branches on the touch count and on gest.mode, a state number
 * that Gest keeps between events: 1 is an edge touch, 2 a one-finger move, 3 to 5 two fingers, 6
 * the radial menu, 7 a leftover finger and 8 a tap-tap-drag. The box-to-frame helpers and the pan
 * clamps share the pan, zoom and cursor MutableStates with the loop. sendInput wraps each action
 * in a JSON object for the session. A pending long-press coroutine must be cancelled whenever a
 * touch moves or ends.
 */
package com.brirofen.elcremote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import android.view.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot

suspend fun AwaitPointerEventScope.trackSessionGestures(
    gest: Gest,
    itemsHolder: ItemsHolder,
    haptic: HapticFeedback,
    geom: Geom,
    edgePx: Float,
    dtapDist: Float,
    coroutineScope: CoroutineScope,
    slop: Float,
    longSlop: Float,
    openPx: Float,
    menuLayout: MutableState<RadialLayout?>,
    menuPick: MutableState<RadialPick>,
    session: RemoteSession?,
    panX: MutableState<Float>,
    zoom: MutableState<Float>,
    panY: MutableState<Float>,
    cursorFx: MutableState<Float>,
    cursorFy: MutableState<Float>,
    touchMode: MutableState<String>
) {
    // The loop never returns; it only stops when the pointer-input coroutine is cancelled while
    // suspended in awaitPointerEvent.
    while (true) {
        val event = awaitPointerEvent()
        val now = System.currentTimeMillis()
        val pressed = event.changes.filter { it.pressed }
        val n = pressed.size

        // ── radial menu: drag to pick, lift to invoke ─────────────────────
        if (gest.mode == 6) {
            val lay = menuLayout.value
            if (n > 0 && lay != null) {
                val p = pressed[0].position
                // Once a pick has a parent, that parent is locked into later picks, so the finger
                // can move out to its children.
                val pk = lay.pick(itemsHolder.items, p, gest.lockedParent)
                if (pk.parent >= 0) gest.lockedParent = pk.parent
                // The haptic tick fires only when the pick changes, not on every move.
                if (pk != menuPick.value) {
                    menuPick.value = pk
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
            } else {
                // finger lifted -> invoke the picked node, or cancel
                val pk = menuPick.value
                val items = itemsHolder.items
                menuLayout.value = null
                menuPick.value = RadialPick()
                gest.lockedParent = -1
                gest.mode = 0
                if (pk.parent >= 0 && pk.parent < items.size) {
                    val p = items[pk.parent]
                    // A valid child index picks that child, and a parent without children picks
                    // itself. A parent that has children but no valid child index does nothing.
                    val target = when {
                        pk.child in p.children.indices -> p.children[pk.child]
                        p.children.isEmpty() -> p
                        else -> null
                    }
                    if (target != null) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        target.action()
                    }
                }
            }
            event.changes.forEach { it.consume() }
            continue
        }

        // ── all fingers up: click (if still), two-finger tap, or end drag ─
        if (n == 0) {
            val dur = now - gest.downAt
            when (gest.mode) {
                // A tap counts only if the finger never passed slop, no long press fired, and it
                // lasted under 300 ms.
                1, 2 -> if (!gest.moved && !gest.longFired && dur < 300) {
                    if (gest.mode == 1) {
                        // Edge-started tap: move the remote cursor to where the
                        // finger landed before clicking.
                        val (tx, ty) = screenToFrame(geom, panX, zoom, panY, gest.downX, gest.downY)
                        gest.vx = tx; gest.vy = ty
                        gest.moveCursor(session, cursorFx, cursorFy)
                    }
                    click(gest, coroutineScope, session, 0)
                    // arm tap-tap-drag
                    gest.lastTapEnd = now; gest.lastTapX = gest.downX; gest.lastTapY = gest.downY
                }
                // This is a two-finger tap where both fingers lift in the same event. A staggered
                // lift is handled further down.
                3 -> if (!gest.moved && dur < 300) click(gest, coroutineScope, session, 2)
                // Releases the button held since the drag began, at the last cursor position.
                8 -> sendInput(session, "t" to "mu", "b" to 0,
                    "x" to gest.vx.toInt(), "y" to gest.vy.toInt())
            }
            // Stops a pending long press from firing after the lift.
            gest.cancelLong()
            gest.mode = 0
            event.changes.forEach { it.consume() }
            continue
        }

        // ── 2+ fingers: pinch zoom / two-finger scroll ────────────────────
        if (n >= 2) {
            val dist = hypot(pressed[0].position.x - pressed[1].position.x,
                             pressed[0].position.y - pressed[1].position.y)
            val cx = (pressed[0].position.x + pressed[1].position.x) / 2f
            val cy = (pressed[0].position.y + pressed[1].position.y) / 2f
            // The first two-finger event from any other mode starts a new, unclassified mode 3 and
            // records the start distance and centroid.
            if (gest.mode !in setOf(3, 4, 5)) {
                gest.cancelLong()
                // A tap-tap-drag's held button comes up before the fingers turn to zoom or scroll.
                if (gest.mode == 8) sendInput(session, "t" to "mu", "b" to 0,
                    "x" to gest.vx.toInt(), "y" to gest.vy.toInt())
                gest.mode = 3; gest.downAt = now; gest.moved = false
                gest.startDist = dist; gest.lastDist = dist; gest.startCx = cx; gest.startCy = cy; gest.lastCx = cx; gest.lastCy = cy
            } else {
                // This is how far the centroid moved since the previous event.
                val dCx = cx - gest.lastCx; val dCy = cy - gest.lastCy
                // classify once if ambiguous: scale -> 5, pan -> 4
                if (gest.mode == 3) {
                    // Example: with a start distance of 200 px the scale threshold is 30 px,
                    // unless 24dp is larger. Scale is tested first, so if both thresholds are
                    // passed the gesture becomes a zoom. Modes 4 and 5 are never reclassified.
                    val scaleTh = maxOf(gest.startDist * 0.15f, 24.dp.toPx())
                    val panTh = 16.dp.toPx()
                    val scaleD = abs(dist - gest.startDist)
                    val panD = hypot(cx - gest.startCx, cy - gest.startCy)
                    if (scaleD > scaleTh) { gest.mode = 5; gest.moved = true }
                    else if (panD > panTh) { gest.mode = 4; gest.moved = true }
                }
                when (gest.mode) {
                    3 -> { /* still ambiguous — no zoom/pan yet */ }
                    5 -> {
                        // The factor for each event is limited to 0.5 to 2. It stays 1 if the last
                        // distance is 1 px or less.
                        val f = if (gest.lastDist > 1f)
                            (dist / gest.lastDist).coerceIn(0.5f, 2.0f) else 1f
                        val nz = (zoom.value * f).coerceIn(0.5f, 8.0f)
                        val ratio = if (zoom.value > 0f) nz / zoom.value else 1f
                        // This keeps the frame point under the centroid fixed. Example: with zoom
                        // going from 1 to 1.2, the ratio is 1.2, so the pan moves by -0.2 times
                        // the centroid's offset from the box centre.
                        panX.value += (cx - geom.boxW / 2f - panX.value) * (1f - ratio)
                        panY.value += (cy - geom.boxH / 2f - panY.value) * (1f - ratio)
                        zoom.value = nz
                        panX.value += dCx; panY.value += dCy
                        clampPan(geom, zoom, panX, panY)
                    }
                    // Scroll amounts are the negated centroid delta, sent at the current cursor
                    // position.
                    4 -> sendInput(session, "t" to "wh", "dx" to (-dCx), "dy" to (-dCy),
                        "x" to gest.vx.toInt(), "y" to gest.vy.toInt())
                }
                // These are updated in modes 3 to 5, so deltas stay per-event even while the
                // gesture is still unclassified.
                gest.lastDist = dist; gest.lastCx = cx; gest.lastCy = cy
            }
            event.changes.forEach { it.consume() }
            continue
        }

        // ── one finger from here ──────────────────────────────────────────
        // Two fingers seldom lift together: a still, short two-finger touch is a tap once the
        // first one lifts.
        if (gest.mode == 3 && !gest.moved && now - gest.downAt < 300) click(gest, coroutineScope, session, 2)
        // After two fingers, a remaining single finger is ignored until every finger lifts. The n
        // == 0 branch then resets the mode to 0.
        if (gest.mode == 3 || gest.mode == 4 || gest.mode == 5) { gest.mode = 7 } // 2->1 no snap
        if (gest.mode == 7) continue

        val p = pressed[0].position
        if (gest.mode == 0) {
            gest.downX = p.x; gest.downY = p.y; gest.lastX = p.x; gest.lastY = p.y
            gest.downAt = now; gest.moved = false; gest.longFired = false
            // A touch within edgePx of either side starts an edge gesture. fromLeft records which
            // side.
            if (p.x <= edgePx || p.x >= size.width - edgePx) {
                gest.mode = 1; gest.fromLeft = p.x <= edgePx
            } else if (now - gest.lastTapEnd < 350 && hypot(p.x - gest.lastTapX, p.y - gest.lastTapY) < dtapDist) {
                // tap-tap-drag: press button 0 at the anchor and move with the
                // finger until it lifts (mu)
                gest.mode = 8
                // Clearing this means a third quick tap cannot start another drag.
                gest.lastTapEnd = 0L // no triple-tap re-grab
                // In trackpad mode the button goes down at the existing cursor, not under the
                // finger.
                if (touchMode.value == "direct") {
                    val (tx, ty) = screenToFrame(geom, panX, zoom, panY, p.x, p.y)
                    gest.vx = tx; gest.vy = ty
                }
                gest.moveCursor(session, cursorFx, cursorFy)
                sendInput(session, "t" to "md", "b" to 0,
                    "x" to gest.vx.toInt(), "y" to gest.vy.toInt())
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            } else {
                gest.mode = 2
                if (touchMode.value == "direct") {
                    val (tx, ty) = screenToFrame(geom, panX, zoom, panY, p.x, p.y)
                    gest.vx = tx; gest.vy = ty
                    gest.moveCursor(session, cursorFx, cursorFy)
                }
                // The long-press job stays alive until cancelLong runs, on a move past longSlop or
                // on lift.
                gest.longJob = coroutineScope.launch { longPress(gest, haptic, coroutineScope, session) }
            }
        } else {
            val dx = p.x - gest.lastX; val dy = p.y - gest.lastY
            gest.lastX = p.x; gest.lastY = p.y
            val totX = p.x - gest.downX; val totY = p.y - gest.downY
            // Both tests use the horizontal plus vertical distance from the down point. Passing
            // slop stops a tap; passing longSlop also cancels the long press.
            if (abs(totX) + abs(totY) > slop) gest.moved = true
            if (abs(totX) + abs(totY) > longSlop) gest.cancelLong()
            when (gest.mode) {
                1 -> {
                    // into is the distance moved inward from the starting edge, so leftward motion
                    // counts as positive for a right-edge touch.
                    val into = if (gest.fromLeft) totX else -totX
                    if (into >= openPx) {
                        // The menu is anchored at the down point, not at the current finger.
                        menuLayout.value = RadialLayout(Offset(gest.downX, gest.downY), gest.fromLeft, size.height.toFloat(), this)
                        gest.lockedParent = -1; menuPick.value = RadialPick()
                        gest.mode = 6
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    } else if (abs(totY) > openPx || into < -slop) {
                        gest.mode = 2
                        if (touchMode.value == "direct") {
                            val (tx, ty) = screenToFrame(geom, panX, zoom, panY, p.x, p.y)
                            gest.vx = tx; gest.vy = ty
                        }
                        gest.moveCursor(session, cursorFx, cursorFy)
                    }
                }
                2, 8 -> {
                    if (touchMode.value == "direct") {
                        val (tx, ty) = screenToFrame(geom, panX, zoom, panY, p.x, p.y)
                        gest.vx = tx; gest.vy = ty
                    } else { // trackpad: finger delta -> remote delta with gain
                        // Example: at scale 0.5, a 10 px finger move moves the cursor 10 * 1.5 /
                        // 0.5 = 30 frame units, clamped to the frame.
                        val s = geom.base * zoom.value
                        gest.vx = (gest.vx + dx * 1.5f / s).coerceIn(0f, geom.fw)
                        gest.vy = (gest.vy + dy * 1.5f / s).coerceIn(0f, geom.fh)
                    }
                    gest.moveCursor(session, cursorFx, cursorFy)
                    // Panning after each move keeps the zoomed view on the cursor.
                    gest.followCursor(geom, zoom, panX, panY)
                }
            }
        }
        event.changes.forEach { it.consume() }
    }
}

/**
 * Where the frame's top-left corner lies in the box: the frame is drawn at scale
 * `geom.base * zoom`, centred in the box and shifted by the pan.
 */
fun frameOrigin(geom: Geom, zoom: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>): Offset {
    // Example: with boxW 1000, fw 1920, base 0.5, zoom 1 and no pan, the frame is 960 wide and its
    // origin x is 500 - 480 = 20.
    val s = geom.base * zoom.value
    return Offset(geom.boxW / 2f + panX.value - geom.fw * s / 2f, geom.boxH / 2f + panY.value - geom.fh * s / 2f)
}

/** Maps a point of the box to frame coordinates, clamped to the frame. */
fun screenToFrame(geom: Geom, panX: MutableState<Float>, zoom: MutableState<Float>, panY: MutableState<Float>,
                  x: Float, y: Float): Pair<Float, Float> {
    val s = geom.base * zoom.value
    val o = frameOrigin(geom, zoom, panX, panY)
    // Continuing that example, box x 500 maps to (500 - 20) / 0.5 = 960. Points outside the frame
    // clamp to its edges.
    return ((x - o.x) / s).coerceIn(0f, geom.fw) to ((y - o.y) / s).coerceIn(0f, geom.fh)
}

/** Keeps the zoomed frame from leaving the box: inside it when smaller, covering it when larger. */
fun clampPan(geom: Geom, zoom: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>) {
    val s = geom.base * zoom.value
    // abs gives symmetric limits either way. Example: at scale 0.5 a 960-wide frame in a 1000 box
    // gets limX 20; at scale 1 it is 920 / 2 = 460.
    val limX = abs(geom.fw * s - geom.boxW) / 2f
    val limY = abs(geom.fh * s - geom.boxH) / 2f
    panX.value = panX.value.coerceIn(-limX, limX)
    panY.value = panY.value.coerceIn(-limY, limY)
}

/** Moves the local cursor to (vx, vy) and the remote one with `mm`. */
fun Gest.moveCursor(session: RemoteSession?, cursorFx: MutableState<Float>, cursorFy: MutableState<Float>) {
    lastLocalMove = System.currentTimeMillis()
    cursorFx.value = vx; cursorFy.value = vy
    // Frame coordinates are truncated to whole numbers for the remote.
    sendInput(session, "t" to "mm", "x" to vx.toInt(), "y" to vy.toInt())
}

/** Pans the zoomed frame so that the cursor (vx, vy) stays inside the box. */
fun Gest.followCursor(geom: Geom, zoom: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>) {
    val s = geom.base * zoom.value
    val o = frameOrigin(geom, zoom, panX, panY)
    val sx = o.x + vx * s
    val sy = o.y + vy * s
    // Example: if the cursor sits at box x -15, panX grows by 15, which puts it back on the left
    // edge before clamping.
    if (sx < 0f) panX.value -= sx else if (sx > geom.boxW) panX.value -= sx - geom.boxW
    if (sy < 0f) panY.value -= sy else if (sy > geom.boxH) panY.value -= sy - geom.boxH
    clampPan(geom, zoom, panX, panY)
}

/** Presses and releases button [b] at the cursor. */
fun click(gest: Gest, scope: CoroutineScope, session: RemoteSession?, b: Int) {
    // The position is read before launching, so cursor moves made before the coroutine runs do not
    // shift the click.
    val x = gest.vx.toInt(); val y = gest.vy.toInt()
    // The press and release are sent in order from one coroutine.
    scope.launch {
        sendInput(session, "t" to "md", "b" to b, "x" to x, "y" to y)
        sendInput(session, "t" to "mu", "b" to b, "x" to x, "y" to y)
    }
}

/** Sends one input event made of [pairs]. */
fun sendInput(session: RemoteSession?, vararg pairs: Pair<String, Any>) {
    val o = JSONObject()
    pairs.forEach { (k, v) -> o.put(k, v) }
    // With no session, nothing is sent.
    session?.sendInput(o)
}

/** After the long-press time, a finger that has not moved right-clicks. */
suspend fun longPress(gest: Gest, haptic: HapticFeedback, scope: CoroutineScope, session: RemoteSession?) {
    // Cancelling longJob ends the wait here, so nothing below runs.
    delay(ViewConfiguration.getLongPressTimeout().toLong())
    // A finger that passed slop but not longSlop still gets here; the moved check stops the
    // right-click.
    if (gest.moved) return
    // This flag stops the later lift from also sending a left click.
    gest.longFired = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    click(gest, scope, session, 2)
}
