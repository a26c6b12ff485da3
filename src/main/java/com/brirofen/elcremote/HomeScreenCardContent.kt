/*
 * Renders the body of the home screen's host card: device ID, passcode, sharing status, current
 * viewers and remote-control permission, or else a license notice, an enrollment spinner or a
 * reconnect button. Every value shown comes from the State holders passed to the constructor.
 * hostVersion works as a redraw trigger. The card reads it before reading HostConfig, and bumps it
 * after each change to HostConfig or HostService, so those reads run again. The trailing icon
 * button toggles sharing. Stopping calls HostService directly, while starting goes through the
 * caller's media projection consent launcher.
 */
package com.brirofen.elcremote

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirofen.elcremote.host.Eula
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; the caller owns and updates every holder passed in, and invoke is the
 * composable entry point that reads them.
 */
class HomeScreenCardContent(
    private val running: State<Boolean>,
    private val context: Context,
    private val projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val hostVersion: MutableState<Int>,
    private val watchers: State<List<String>>,
    private val injectorOn: MutableState<Boolean>,
    private val needEula: State<Eula.Doc?>,
    private val enrolling: State<Boolean>,
    private val enrollMsg: State<String>,
    private val online: State<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets this column take all width left after the trailing IconButton, which
            // keeps the button pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("この端末", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                // Reading hostVersion subscribes this block to host state changes
                if (hostVersion.value >= 0 && HostConfig.deviceId.isNotEmpty()) {
                    Text(
                        formattedId(HostConfig.deviceId),
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("パスコード", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                        // Rotating alone does not redraw the card. The increment invalidates every
                        // reader of hostVersion, so the Text below reads HostConfig.autoPasscode
                        // again.
                        IconButton(
                            onClick = {
                                HostConfig.rotateAutoPasscode()
                                hostVersion.value++
                            },
                            content = HomeScreenSingletons.refreshIcon,
                            modifier = Modifier.size(32.dp)
                        )
                        Text(
                            HostConfig.autoPasscode,
                            fontFamily = FontFamily.Monospace
                        )
                        // Only a marker that a fixed passcode exists is shown, never the fixed
                        // value itself.
                        if (HostConfig.hasFixedPasscode) {
                            Text("  + 固定", fontSize = 11.sp, color = Color.Gray)
                        }
                    }
                    val s = if (running.value) {
                        "画面共有中です。右のアイコンで停止します。"
                    } else {
                        "右のアイコンで画面共有を開始します。"
                    }
                    Text(s, fontSize = 11.sp, color = Color.Gray)
                    // Names are joined with the ideographic comma, so ["A", "B"] renders as "A、B
                    // が接続中". An empty list hides the whole row.
                    val names = watchers.value
                    if (names.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A clipped, filled 9dp Spacer draws the status dot, using the same
                            // color as the text beside it.
                            Spacer(
                                Modifier
                                    .size(9.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFF5C5C))
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "${names.joinToString("、")} が接続中",
                                color = Color(0xFFFF5C5C),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon, its tint and the label below all switch on injectorOn.value.
                        // All three must change together to stay consistent.
                        Icon(
                            imageVector = if (injectorOn.value) {
                                Icons.Default.CheckCircle
                            } else {
                                Icons.Default.Warning
                            },
                            contentDescription = null,
                            tint = if (injectorOn.value) {
                                Color(0xFF3DDC84)
                            } else {
                                Color(0xFFFFB020)
                            },
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (injectorOn.value) {
                                "遠隔操作: 許可されています"
                            } else {
                                "遠隔操作: 未許可(見るだけ)"
                            },
                            fontSize = 12.sp,
                            color = if (injectorOn.value) {
                                Color(0xFF3DDC84)
                            } else {
                                Color(0xFFFFB020)
                            }
                        )
                        // The settings button appears only while remote control is not permitted.
                        if (!injectorOn.value) {
                            // The disclosure comes first; only its agree button opens the settings.
                            var disclose by remember { mutableStateOf(false) }
                            TextButton(
                                onClick = { disclose = true },
                                content = HomeScreenSingletons.settingsLabel
                            )
                            // The trailing lambda is the agree action. Cancel only closes the
                            // dialog.
                            if (disclose) AccessibilityDisclosureDialog(onCancel = { disclose = false }) {
                                disclose = false
                                // Before leaving for settings, a running share is stopped, and
                                // hostVersion is bumped so the card shows the stopped state.
                                if (running.value) {
                                    HostService.stop(context)
                                    hostVersion.value++
                                }
                                // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from
                                // a Context that is not an Activity.
                                context.startActivity(
                                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                    )
                                )
                            }
                        }
                    }
                } else if (needEula.value != null) {
                    // While a license doc is pending, no enroll or reconnect control is offered
                    // here.
                    Text("利用許諾への同意が要ります。", fontSize = 12.sp, color = Color(0xFFFFB020))
                } else if (enrolling.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 14dp indeterminate spinner sits next to the label for as long as
                        // enrolling stays true.
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "サーバーに登録しています…",
                            fontSize = 12.sp,
                            color = Color.Gray
                        )
                    }
                } else {
                    // Each tap launches hostEnrollEffect in the caller's scope, so cancelling
                    // that scope also cancels the job.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // hostEnrollEffect receives hostVersion, so it can bump the card
                                // once enrollment changes HostConfig.
                                hostEnrollEffect(hostVersion)
                            }
                        },
                        content = HomeScreenSingletons.reconnectLabel,
                        contentPadding = PaddingValues(0.dp)
                    )
                    // The enrollment message appears only under the reconnect button. An empty
                    // string hides it.
                    if (enrollMsg.value.isNotEmpty()) {
                        Text(enrollMsg.value, fontSize = 11.sp, color = Color(0xFFFFB020))
                    }
                }
                // The offline notice sits outside the branch chain, so it shows under any of them,
                // including the device ID view.
                if (!online.value) {
                    Text(
                        "サーバー未接続: ${AppConfig.server}",
                        fontSize = 11.sp,
                        color = Color(0xFFFFB020)
                    )
                }
            }
            // A single button both stops and starts sharing, choosing by running.value at the
            // moment of the tap.
            IconButton(
                onClick = {
                    if (running.value) {
                        HostService.stop(context)
                        // The stop path bumps hostVersion, matching the other places that change
                        // host state.
                        hostVersion.value++
                    } else {
                        // The cast throws if the service lookup returns null, so this path assumes
                        // a device that has media projection.
                        val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        val captureIntent = projectionManager.createScreenCaptureIntent()
                        // This only opens the system consent screen. The caller's launcher
                        // callback receives the result and starts sharing, so running does not
                        // change here.
                        projectionLauncher.launch(captureIntent)
                    }
                },
                content = { HomeScreenIconLambda(running)() }
            )
        }
    }
}
