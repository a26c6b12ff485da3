package com.brirofen.elcremote

import android.content.Context
import android.os.Build
import android.provider.Settings

/** The device's display name: the system device name, else the model. */
fun deviceDisplayName(ctx: Context): String {
    // Any exception while reading the setting counts as no name.
    val name = runCatching {
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
    }.getOrNull()
    // A blank name also falls back to the model.
    return if (!name.isNullOrBlank()) name else Build.MODEL
}

/** The Android viewer's display name: the configured viewer name, else the device name. */
fun viewerDisplayName(ctx: Context): String =
    AppConfig.viewerName.takeIf { it.isNotBlank() } ?: deviceDisplayName(ctx)
