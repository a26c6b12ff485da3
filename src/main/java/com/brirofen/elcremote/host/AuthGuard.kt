package com.brirofen.elcremote.host

/**
 * Brute-force guard: after [MAX_FAILS] wrong attempts all attempts are
 * locked out for [LOCK_MS] (10 minutes). A successful attempt resets the
 * counter.
 */
object AuthGuard {
    const val MAX_FAILS = 5
    private const val LOCK_MS = 10L * 60 * 1000

    /**
     * Lock state lives only in this process's memory and is shared by all callers.
     */
    private var lockedUntil = 0L
    private var fails = 0

    val lockSec get() = (LOCK_MS / 1000).toInt()

    /** Seconds remaining when locked, else null. */
    @Synchronized
    fun lockedFor(): Int? {
        val ms = lockedUntil - System.currentTimeMillis()
        // Rounded up, so 1 ms left still reports 1 second, never 0.
        return if (ms > 0) ((ms + 999) / 1000).toInt() else null
    }

    /** Record a failed attempt; returns remaining tries (0 = just locked). */
    @Synchronized
    fun fail(): Int {
        fails++
        if (fails >= MAX_FAILS) {
            lockedUntil = System.currentTimeMillis() + LOCK_MS
            // After the lock, another 5 failures are needed to lock again.
            fails = 0
            return 0
        }
        return MAX_FAILS - fails
    }

    @Synchronized
    fun success() {
        fails = 0
    }
}
