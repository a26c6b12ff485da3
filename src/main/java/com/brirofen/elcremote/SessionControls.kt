package com.brirofen.elcremote

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Presses [code] (with Shift around it when [shift]), then releases the modifiers held in [mods]. */
fun pressKey(session: RemoteSession, mods: SnapshotStateMap<String, Boolean>, code: String, shift: Boolean = false) {
    sendKeys(session, if (shift) listOf("ShiftLeft", code) else listOf(code))
    mods.keys.toList().forEach { sendInput(session, "t" to "ku", "code" to it) }
    mods.clear()
}

/** A modifier of the key bar: held down until the next key, or released when tapped again. */
fun toggleModifier(session: RemoteSession, mods: SnapshotStateMap<String, Boolean>, code: String) {
    if (mods.remove(code) != null) sendInput(session, "t" to "ku", "code" to code)
    else { sendInput(session, "t" to "kd", "code" to code); mods[code] = true }
}

/** Sends [codes] down in order, then up in reverse order. */
fun sendKeys(session: RemoteSession, codes: List<String>) {
    codes.forEach { sendInput(session, "t" to "kd", "code" to it) }
    codes.asReversed().forEach { sendInput(session, "t" to "ku", "code" to it) }
}

/** Types [text] key by key; characters that the layout has no key for are skipped. */
fun typeText(session: RemoteSession, mods: SnapshotStateMap<String, Boolean>, text: String, layout: String) {
    text.forEach { c -> keyFor(c, layout)?.let { (code, shift) -> pressKey(session, mods, code, shift) } }
}

/** The clipboard's first item as text, or "" when it is empty. */
fun ClipboardManager.plainText(ctx: Context): String =
    primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()

/** Sends the picked file to the host as a `put` on the file channel. */
suspend fun sendPicked(ctx: Context, session: RemoteSession, uri: Uri, toast: MutableState<String?>) {
    val (name, data) = withContext(Dispatchers.IO) {
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"
        name to runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    if (data == null) { say(toast, "${name}を読めませんでした"); return }
    session.sendFile(JSONObject().put("t", "put").put("name", name).put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    say(toast, "${name}を送りました")
}

/** Writes a file that the host sent to `<app external Downloads>/<name>` and says so. */
suspend fun saveDownload(ctx: Context, name: String, bytes: ByteArray, toast: MutableState<String?>) {
    val f = withContext(Dispatchers.IO) {
        runCatching {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(ctx.filesDir, "Download")
            dir.mkdirs()
            File(dir, File(name).name.ifEmpty { "download" }).apply { writeBytes(bytes) }
        }.getOrNull()
    }
    say(toast, if (f != null) "${f.name}を保存しました" else "${name}を保存できませんでした")
}
