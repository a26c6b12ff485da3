/*
 * Serves as a Compose effect result that, on disposal, removes observer from the lifecycle of
 * lifecycleOwner, so it receives no further lifecycle events.
 */
package com.brirofen.elcremote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 破棄時にライフサイクル監視を解除する。 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
