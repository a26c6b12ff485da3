package com.brirofen.elcremote

import android.content.Context
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows [text] as the session screen's short message. */
fun say(toast: MutableState<String?>, text: String) {
    toast.value = text
}

/** Writes [bytes] to `<app external Pictures>/elc-<time>.jpg` and says so; returns the file. */
suspend fun saveJpeg(ctx: Context, bytes: ByteArray, label: String): File? {
    val f = withContext(Dispatchers.IO) {
        runCatching {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(ctx.filesDir, "Pictures")
            dir.mkdirs()
            File(dir, "elc-${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        }.getOrNull()
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(ctx, if (f != null) "${label}を保存しました" else "${label}を保存できませんでした", Toast.LENGTH_SHORT).show()
    }
    return f
}
