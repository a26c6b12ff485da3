package com.brirofen.elcremote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// Self-update: ask the server whether a newer build exists; if so, fetch the APK, verify its
// SHA-256 and the manifest signature, and post a "new version" notification.
//
// The install itself is still gated by Android (REQUEST_INSTALL_PACKAGES, a one-time consent).
object Updater {
    private const val CHANNEL_ID = "elc-remote-update"
    private const val NOTIF_ID = 4712

    val currentVersion: String get() = "0.3.28"

    data class Manifest(val version: String, val url: String, val sha256: String, val notes: String, val sig: String)

    /** Ask the server whether our [version] is behind.
     *  Returns the verified manifest, or null on error / no update / unverified. */
    suspend fun check(version: String = currentVersion): Manifest? = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${AppConfig.server}/api/v1/update?platform=android&version=$version"
            Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val j = JSONObject(r.body!!.string())
                if (!j.optBoolean("update")) return@withContext null
                val m = Manifest(
                    version = j.optString("version"),
                    url = j.optString("url"),
                    sha256 = j.optString("sha256").lowercase(),
                    notes = j.optString("notes"),
                    sig = j.optString("sig"),
                )
                if (m.version.isEmpty() || m.url.isEmpty() || m.sha256.length != 64) return@withContext null
                // the artifact must come from this same (trusted) server, never a third party
                if (!sameHost(m.url, AppConfig.server)) return@withContext null
                // the version/sha256 must verify under the server key
                if (!verifySig(m)) return@withContext null
                m
            }
        }.getOrNull()
    }

    /** Download the manifest's APK, verify its SHA-256, return the cached file (or null). */
    suspend fun download(ctx: Context, m: Manifest): File? = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // drop stale APKs
        val out = File(dir, "ELC-Remote-${m.version}.apk")
        runCatching {
            Api.http.newCall(Request.Builder().url(m.url).build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                out.outputStream().use { o -> r.body!!.byteStream().copyTo(o) }
            }
            if (sha256(out) != m.sha256) { out.delete(); return@withContext null }
            out
        }.getOrElse { out.delete(); null }
    }

    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    /** Open the system "allow installs from this app" screen (one-time consent). */
    fun requestInstallPermission(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Launch the system package installer for a verified, downloaded APK. */
    fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { ctx.startActivity(i) }
    }

    /** Check, and if a verified newer build exists, download it and notify.
     *  Returns the new version, or null. */
    suspend fun checkDownloadNotify(ctx: Context): String? {
        val m = check() ?: return null
        val apk = download(ctx, m) ?: return null
        notify(ctx, m, apk)
        return m.version
    }

    private fun notify(ctx: Context, m: Manifest, apk: File) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "elc-remote の更新",
            NotificationManager.IMPORTANCE_DEFAULT).apply { description = "新しい版が出たときに知らせます" })
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val pi = PendingIntent.getActivity(ctx, 1, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(ctx, CHANNEL_ID)
            .setContentTitle("elc-remote ${m.version} が出ています")
            .setContentText(m.notes.ifEmpty { "押すとインストールに進みます" })
            .setStyle(Notification.BigTextStyle().bigText(m.notes))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true).setContentIntent(pi).build()
        nm.notify(NOTIF_ID, n)
    }

    /** Ed25519 over "android|version|sha256", against the server key. */
    private fun verifySig(m: Manifest): Boolean {
        val key = serverKey() ?: return false
        return runCatching {
            val pub = org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(
                Base64.getDecoder().decode(key), 0)
            val sig = Base64.getDecoder().decode(m.sig)
            val msg = "android|${m.version}|${m.sha256}".toByteArray(Charsets.UTF_8)
            val verifier = org.bouncycastle.crypto.signers.Ed25519Signer()
            verifier.init(false, pub)
            verifier.update(msg, 0, msg.size)
            verifier.verifySignature(sig)
        }.getOrDefault(false)
    }

    /** Pinned server key, or one fetched + locally verified now (bootstrap-trust), cached on
     *  success. Null when there's no key and no way to get one (offline) -> update is skipped. */
    private fun serverKey(): String? {
        AppConfig.serverKey.takeIf { it.isNotEmpty() }?.let { return it }
        return runCatching {
            val nonce = java.util.UUID.randomUUID().toString().replace("-", "")
            val u = "${AppConfig.server}/api/v1/server-info?nonce=$nonce"
            Api.http.newCall(Request.Builder().url(u).build()).execute().use { r ->
                if (!r.isSuccessful) return null
                val j = JSONObject(r.body!!.string())
                val pubkey = j.optString("pubkey"); val sig = j.optString("sig")
                if (pubkey.isEmpty() || sig.isEmpty()) return null
                // locally verify the server signed our nonce with the key it just sent
                val pub = org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(
                    Base64.getDecoder().decode(pubkey), 0)
                val s = Base64.getDecoder().decode(sig)
                val msg = nonce.toByteArray(Charsets.UTF_8)
                val v = org.bouncycastle.crypto.signers.Ed25519Signer()
                v.init(false, pub); v.update(msg, 0, msg.size)
                if (!v.verifySignature(s)) return null
                AppConfig.serverKey = pubkey // trust-on-first-use
                pubkey
            }
        }.getOrNull()
    }

    private fun sameHost(url: String, server: String): Boolean = runCatching {
        val a = Uri.parse(url); val b = Uri.parse(server)
        a.host.equals(b.host, ignoreCase = true) && a.scheme == "https"
    }.getOrDefault(false)

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
