package com.brirofen.elcremote.host

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The accessibility service through which viewers' input reaches this device. */
class InputInjector : AccessibilityService() {
    companion object {
        @Volatile private var instance: InputInjector? = null

        /** True while the system has the service bound (the user enabled it). */
        fun isConnected(): Boolean = instance != null
    }

    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}
