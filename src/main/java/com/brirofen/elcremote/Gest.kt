/*
 * Holds mutable touch-gesture state: pointer positions, times, velocities, pinch distance and
 * centre, and a pending long-press Job.
 */
package com.brirofen.elcremote

import kotlinx.coroutines.Job

class Gest {
    var mode = 0; var downX = 0f; var downY = 0f; var lastX = 0f; var lastY = 0f
    var downAt = 0L; var moved = false; var longFired = false; var longJob: Job? = null
    var fromLeft = true; var lockedParent = -1; var lastLocalMove = 0L; var vx = 0f; var vy = 0f
    var startDist = 0f; var startCx = 0f; var startCy = 0f; var lastDist = 0f; var lastCx = 0f; var lastCy = 0f
    var lastTapEnd = 0L; var lastTapX = 0f; var lastTapY = 0f

    /**
     * Cancels any pending long-press job and clears the reference.
     */
    fun cancelLong() { longJob?.cancel(); longJob = null }
}
