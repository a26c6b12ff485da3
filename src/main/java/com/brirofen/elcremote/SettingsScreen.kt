package com.brirofen.elcremote

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brirofen.elcremote.host.HostEnroll
import com.brirofen.elcremote.host.HostService
import com.brirofen.elcremote.host.HostSettingsSection
import com.brirofen.elcremote.host.InputInjector
import kotlinx.coroutines.launch

/** The main screen: this device's card, the connect card, then the settings. */
@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    var session by remember { mutableStateOf<RemoteSession?>(null) }

    val running = HostService.running.collectAsState()
    val watchers = HostService.watchers.collectAsState()
    val status by HostService.statusText.collectAsState()
    val needEula = HostEnroll.needEula.collectAsState()
    val enrolling = HostEnroll.enrolling.collectAsState()
    val enrollMsg = HostEnroll.message.collectAsState()
    val online = Signaling.online.collectAsState()
    val hostVersion = remember { mutableStateOf(0) }

    // Whether the accessibility service is on is read again each time the screen resumes.
    val injectorOn = remember { mutableStateOf(InputInjector.isConnected()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) injectorOn.value = InputInjector.isConnected()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) {
            HostService.start(ctx, r.resultCode, data)
            hostVersion.value++
        }
    }
    LaunchedEffect(Unit) { hostEnrollEffect(hostVersion) }

    val id = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The settings start from AppConfig, again after a session (its menu changes some), and save each change.
    val savePass = saved(session, AppConfig.savePasscode) { AppConfig.savePasscode = it }
    val touch = saved(session, AppConfig.touchMode) { AppConfig.touchMode = it }
    val cursor = saved(session, AppConfig.showCursor) { AppConfig.showCursor = it }
    val scrollPad = saved(session, AppConfig.scrollPad) { AppConfig.scrollPad = it }
    val padSize = saved(session, AppConfig.scrollPadSize) { AppConfig.scrollPadSize = it }
    val handle = saved(session, AppConfig.edgeHandle) { AppConfig.edgeHandle = it }
    val monBar = saved(session, AppConfig.monitorBar) { AppConfig.monitorBar = it }
    val directIn = saved(session, AppConfig.directInput) { AppConfig.directInput = it }
    val paste = saved(session, AppConfig.pasteSend) { AppConfig.pasteSend = it }
    val clip = saved(session, AppConfig.clipSync) { AppConfig.clipSync = it }
    val cleared = remember { mutableStateOf(false) }
    var server by remember { mutableStateOf(AppConfig.server) }
    var viewerName by remember { mutableStateOf(AppConfig.viewerName) }
    var eulaLater by remember { mutableStateOf(false) }

    val item = HomeScreenItemContent(running, ctx, projectionLauncher, scope, hostVersion, watchers, injectorOn,
        needEula, enrolling, enrollMsg, online, focus, { session = it }, id, msg, busy)
    // The screens' own colours (dark rows, white labels, amber notices) are made for a dark scheme.
    MaterialTheme(colorScheme = darkColorScheme()) {
        val current = session
        if (current != null) SessionScreen(current) { session = null } else Surface(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(vertical = 12.dp)) {
                item { with(item) { invoke() } }
                if (status.isNotEmpty()) {
                    item { Text(status, color = Color(0xFFFFB020), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
                }
                item {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("設定", style = MaterialTheme.typography.titleMedium)
                        OutlinedTextField(server, { server = it; AppConfig.server = it }, Modifier.fillMaxWidth(),
                            label = { Text("サーバー URL") }, singleLine = true)
                        OutlinedTextField(viewerName, { viewerName = it; AppConfig.viewerName = it }, Modifier.fillMaxWidth(),
                            label = { Text("この端末の表示名(相手に見える名前)") }, singleLine = true)
                        Text("パスコード", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp))
                        with(HomeScreenSettingsSection(savePass, cleared)) { invoke() }
                        Text("ポインタ", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp))
                        with(HomeScreenPointerSection(touch, cursor, scrollPad, padSize, handle, monBar)) { invoke() }
                        Text("キーボードとクリップボード", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp))
                        with(HomeScreenKeyboardSection(directIn, paste, clip)) { invoke() }
                        Text("円弧メニューの並び", style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                        MenuOrderEditor()
                    }
                }
                item { Column(Modifier.padding(16.dp)) { HostSettingsSection() } }
            }
        }

        val doc = needEula.value
        if (doc != null && !eulaLater) {
            AlertDialog(
                onDismissRequest = { eulaLater = true },
                title = { Text("利用許諾") },
                text = { Text(doc.body, Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { if (HostEnroll.acceptEulaAndEnroll(doc)) hostVersion.value++ }
                    }) { Text("同意する") }
                },
                dismissButton = { TextButton(onClick = { eulaLater = true }) { Text("あとで") } },
            )
        }
    }
}

/** A state that starts from [value], read afresh when [key] changes, and hands each change to [save]. */
@Composable
private fun <T> saved(key: Any?, value: T, save: (T) -> Unit): MutableState<T> {
    val state = remember(key) { mutableStateOf(value) }
    LaunchedEffect(state.value) { save(state.value) }
    return state
}
