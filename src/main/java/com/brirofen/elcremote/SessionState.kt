package com.brirofen.elcremote

/** Lifecycle stages of a viewer session. */
sealed class SessionState {
    object Authenticating : SessionState()
    object Connecting : SessionState()
    object Connected : SessionState()
    object Closed : SessionState()
    /**
     * The only state carrying data: the failure message.
     */
    data class Failed(val message: String) : SessionState()
}
