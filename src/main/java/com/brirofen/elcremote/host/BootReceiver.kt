package com.brirofen.elcremote.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Boot support is best-effort: Android requires a user tap to re-grant screen capture. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts reaching this receiver are ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // Prefs must be loaded here because this can run before any screen has called init.
        HostConfig.init(context)
        if (HostConfig.enabled) {
            // Flag it so the UI can prompt; capture consent must be re-granted by the user.
            Log.i("BootReceiver", "host was enabled before reboot; screen-capture permission must be re-granted")
            // The UI shows this status so the user knows to tap start again.
            HostService.statusText.value = "再起動しました。アプリを開いて「開始」を押してください"
        }
    }
}
