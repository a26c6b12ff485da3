/*
 * Builds the host-side settings section: device ID, two permission rows, a frame-rate stepper,
 * fixed-passcode management and a way to forget this device's registration. Values are read from
 * and written to HostConfig. After each write a local version counter is bumped, and because the
 * body reads that counter, the screen recomposes and shows the new values. Two dialogs, opened by
 * the showFixed and showForget flags, are drawn after the main column. Forgetting runs
 * forgetDevice in a coroutine and passes it the raw state holders for version and the message, so
 * it can update this screen when it finishes.
 */
package com.brirofen.elcremote.host

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirofen.elcremote.AccessibilityDisclosureDialog
import kotlinx.coroutines.launch

@Composable
fun HostSettingsSection() {
    val ctx = LocalContext.current
    // The holder is kept alongside the delegated var because forgetDevice takes the MutableState
    // itself and bumps it from outside this function.
    val versionState = remember { mutableStateOf(0) }
    var version by versionState // 再計算トリガ
    var showFixed by remember { mutableStateOf(false) }
    var showForget by remember { mutableStateOf(false) }
    // Held as a raw state holder for the same reason as versionState: forgetDevice writes the
    // progress or result text into it.
    val forgetMsgState = remember { mutableStateOf("") }
    var forgetMsg by forgetMsgState
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("画面共有(この端末)", style = MaterialTheme.typography.labelLarge)
        // The version comparison exists to read the counter, so any bump re-runs this body and
        // re-reads deviceId; after a forget, the ID line disappears once the ID is empty.
        if (version >= 0 && HostConfig.deviceId.isNotEmpty()) {
            Text("端末ID: ${HostConfig.deviceId}", color = Color.Gray, fontSize = 12.sp)
        }
        // ユーザー補助が有効か（遠隔操作の入力注入に必要）
        val accOn = InputInjector.isConnected()
        // Tapping the accessibility row does not open settings directly; it first sets this flag
        // to show the disclosure dialog.
        var disclose by remember { mutableStateOf(false) }
        PermRow("ユーザー補助(遠隔操作の入力)", accOn, "有効にしないと画面は見えても操作できません") { disclose = true }
        // Cancel only closes the dialog. Confirm closes it and then opens the system accessibility
        // list; FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity.
        if (disclose) AccessibilityDisclosureDialog(onCancel = { disclose = false }) {
            disclose = false
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // バッテリー最適化の除外（長時間でも接続を維持しやすくする）
        val exempt = ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        // exempt is true only when PowerManager is available and reports this package as ignoring
        // optimizations; a null service counts as not exempt. The button opens the general
        // exemption list, not a per-app request.
        PermRow("バッテリー最適化の除外", exempt, "省電力で切断される場合は除外してください") {
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // フレームレート（5〜30fps、5刻み）
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("フレームレート", Modifier.weight(1f), fontSize = 14.sp)
            // Steps down by 5 with a floor of 5. For example, 10 goes to 5, and 5 stays 5.
            OutlinedButton(onClick = { HostConfig.fps = (HostConfig.fps - 5).coerceAtLeast(5); version++ },
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) { Text("−") }
            Text("${HostConfig.fps}fps", modifier = Modifier.padding(horizontal = 10.dp), fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            // Steps up by 5 with a ceiling of 30. For example, 25 goes to 30, and 30 stays 30.
            OutlinedButton(onClick = { HostConfig.fps = (HostConfig.fps + 5).coerceAtMost(30); version++ },
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) { Text("＋") }
        }

        // 固定パスコード（無人アクセス用。毎回変わるパスコードの代わり）
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("無人アクセス用の固定パスコード", fontSize = 14.sp)
                Text(if (HostConfig.hasFixedPasscode) "設定済み。毎回変わるパスコードの代わりに使えます。"
                     else "未設定。設定すると、毎回変わるパスコードなしで繋げます。",
                    color = Color.Gray, fontSize = 11.sp, lineHeight = 15.sp)
            }
            OutlinedButton(onClick = { showFixed = true },
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
                Text(if (HostConfig.hasFixedPasscode) "変更" else "設定")
            }
            if (HostConfig.hasFixedPasscode) {
                // Removing passes null to setFixedPasscode. The delete button only renders while a
                // fixed passcode is set.
                TextButton(onClick = { HostConfig.setFixedPasscode(null); version++ },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text("削除") }
            }
        }

        Text("経路は 443 の暗号化リレー(端末間 ECDH+AES-GCM)。Android の Host は現状 P2P 非対応です。",
            color = Color.Gray, fontSize = 12.sp)

        // この端末の登録を消す（一覧から消え、この ID は使えなくなる）
        if (HostConfig.deviceId.isNotEmpty()) {
            // The forget row only exists while a device ID is present, so it cannot be triggered
            // twice after the ID is cleared.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("この端末の登録を消す", fontSize = 14.sp)
                    Text("アプリを消す前にどうぞ。一覧から消え、この ID では繋げなくなります",
                        color = Color.Gray, fontSize = 11.sp, lineHeight = 15.sp)
                }
                OutlinedButton(onClick = { showForget = true },
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) { Text("消す") }
            }
        }
        // Outside the block above: once forgotten there is no ID, and the report must still show.
        if (forgetMsg.isNotEmpty()) Text(forgetMsg, color = Color(0xFFFFB020), fontSize = 11.sp)
    }

    if (showForget) {
        // Dismissing or pressing the cancel button only closes the dialog. Confirming shows an
        // interim message at once, then runs the request on scope, which is cancelled if this
        // section leaves composition.
        AlertDialog(
            onDismissRequest = { showForget = false },
            title = { Text("この端末の登録を消しますか？") },
            text = { Text("一覧から消え、この ID では繋げなくなります。元に戻せません。\n（再度繋ぐなら、次の起動で新しい ID が発行されます）") },
            confirmButton = {
                TextButton(onClick = {
                    val dev = HostConfig.deviceId; val tk = HostConfig.token
                    showForget = false; forgetMsg = "消しています…"
                    scope.launch {
                        // dev and tk were captured at click time, so this call uses the ID and
                        // token that the dialog asked about. forgetDevice sets the message and
                        // bumps version when it returns.
                        forgetDevice(dev, tk, ctx, versionState, forgetMsgState)
                    }
                }) { Text("消す") }
            },
            dismissButton = { TextButton(onClick = { showForget = false }) { Text("やめる") } },
        )
    }

    if (showFixed) {
        // v and the visibility flag are remembered inside the if, so closing the dialog drops
        // them; reopening always starts with an empty, masked field.
        var v by remember { mutableStateOf("") }
        // The whole holder goes to PasswordToggleButton, while show reads it to pick between plain
        // and masked text.
        val showState = remember { mutableStateOf(false) }
        val show by showState
        AlertDialog(
            onDismissRequest = { showFixed = false },
            title = { Text("無人アクセス用のパスコード") },
            text = {
                Column {
                    Text("無人アクセス用。6 文字以上にしてください。", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(value = v, onValueChange = { v = it },
                        label = { Text("パスコード") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        trailingIcon = { PasswordToggleButton(showState) },
                        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation())
                    // The warning appears only for non-empty input under six characters. For
                    // example, "abc" warns, an empty field shows nothing, and the confirm button
                    // is enabled from six characters.
                    if (v.isNotEmpty() && v.length < 6)
                        Text("6 文字以上にしてください", color = Color(0xFFFFB020), fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
            },
            confirmButton = {
                TextButton(enabled = v.length >= 6, onClick = { HostConfig.setFixedPasscode(v); version++; showFixed = false }) { Text("設定") }
            },
            dismissButton = { TextButton(onClick = { showFixed = false }) { Text("やめる") } },
        )
    }
}

/**
 * Shows a check or cross for a permission status computed by the caller during composition, and
 * offers the settings button only when the status is false.
 */
@Composable
private fun PermRow(title: String, ok: Boolean, hint: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (ok) "✓" else "✗", color = if (ok) Color(0xFF3DDC84) else Color(0xFFFF5C5C), modifier = Modifier.padding(end = 8.dp))
        Column(Modifier.weight(1f)) {
            Text(title); Text(hint, color = Color.Gray, fontSize = 11.sp)
        }
        if (!ok) OutlinedButton(onClick = onClick) { Text("設定を開く") }
    }
}
