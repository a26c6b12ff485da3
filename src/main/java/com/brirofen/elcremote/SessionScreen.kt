/*
 * Shows a remote session. SessionScreen switches on the session's state flow between a progress
 * view, the passcode dialog, the live remote view and an error text, and calls onClose once the
 * state becomes Closed. RemoteView collects the session's image, video, cursor and monitor flows
 * and keeps zoom, pan, cursor and menu state in remembered holders. It hands those holders to a
 * gesture loop that turns touches into input for the host. Every radial menu entry ends in run,
 * which maps the entry's key to a session call, a settings change or a message. Video views sit
 * under a Canvas that draws the frame bitmap, cursor and edge handles, with the key bar, monitor
 * bar, radial menu and scroll pad laid over them.
 */
package com.brirofen.elcremote

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.SurfaceViewRenderer

/** The remote screen of [session], by its state; [onClose] once it is closed. */
@Composable
fun SessionScreen(session: RemoteSession, onClose: () -> Unit) {
    val state by session.state.collectAsState()
    // The effect is keyed on state, so it runs again on each change and calls onClose when Closed
    // arrives. Closed itself draws nothing.
    LaunchedEffect(state) { if (state is SessionState.Closed) onClose() }
    // toast is created here, above the state switch, so a message set inside RemoteView outlives
    // the state change that removes RemoteView. A null value hides the message.
    val toast = remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (val s = state) {
            SessionState.Connecting -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Text("接続しています…", color = Color.White, modifier = Modifier.padding(12.dp))
                TextButton(onClick = { session.close() }) { Text("やめる") }
            }
            SessionState.Authenticating -> PasscodeDialog(session)
            SessionState.Connected -> RemoteView(session, toast)
            is SessionState.Failed -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(s.message, color = Color(0xFFFFB020))
                TextButton(onClick = { session.close() }) { Text("閉じる") }
            }
            SessionState.Closed -> Unit
        }
        toast.value?.let { t ->
            LaunchedEffect(t) { delay(2000); if (toast.value == t) toast.value = null }
            Text(t, color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp)
                .background(Color(0xD1000000), RoundedCornerShape(999.dp)).padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
}

/** Asks for the host's passcode; the session answers its challenge with it. */
@Composable
private fun PasscodeDialog(session: RemoteSession) {
    val message by session.authMessage.collectAsState()
    val waiting by session.waitingApproval.collectAsState()
    val canAsk by session.canAsk.collectAsState()
    var code by remember { mutableStateOf("") }
    // From here on, remember names this Boolean rather than the Compose function. It starts from
    // the saved preference and is passed to submitPasscode.
    var remember by remember { mutableStateOf(AppConfig.savePasscode) }
    AlertDialog(
        onDismissRequest = {},
        title = { Text("パスコード") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The host's name is used once known, and until then the formatted device ID.
                Text("${session.name.value.ifEmpty { formattedId(session.targetId) }} のパスコードを入れてください", fontSize = 13.sp)
                // Each edit is trimmed, so leading and trailing spaces never reach the passcode.
                OutlinedTextField(code, { code = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("パスコード") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(remember, { remember = it })
                    Text("この接続先のパスコードを覚える", fontSize = 13.sp)
                }
                if (message.isNotEmpty()) Text(message, color = Color(0xFFFFB020), fontSize = 12.sp)
                if (waiting) Text("相手の承認を待っています…", color = Color.Gray, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = code.isNotEmpty(), onClick = { session.submitPasscode(code, remember) }) { Text("OK") }
        },
        dismissButton = {
            Row {
                // The approval request button shows only while the session's canAsk flow is true.
                if (canAsk) TextButton(onClick = { session.askAgain() }) { Text("承認を頼む") }
                TextButton(onClick = { session.close() }) { Text("やめる") }
            }
        },
    )
}

/** The host's screen, fitted in the box with zoom and pan, and the touch control over it. */
@Composable
private fun RemoteView(session: RemoteSession, toast: MutableState<String?>) {
    val image by session.image.collectAsState()
    val frameSize by session.frameSize.collectAsState()
    val surfaceMode by session.surfaceMode.collectAsState()
    val track by session.videoTrack.collectAsState()
    val monitors by session.monitors.collectAsState()
    val monitorId by session.monitorId.collectAsState()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val scope = rememberCoroutineScope()
    // These holders are remembered once and also handed to the gesture loop. That loop is keyed
    // only on session, so it keeps running across recompositions and reads whatever these objects
    // hold.
    val gest = remember { Gest() }
    val geom = remember { Geom() }
    val itemsHolder = remember { ItemsHolder() }
    val zoom = remember { mutableStateOf(1f) }
    val panX = remember { mutableStateOf(0f) }
    val panY = remember { mutableStateOf(0f) }
    val cursorFx = remember { mutableStateOf(0f) }
    val cursorFy = remember { mutableStateOf(0f) }
    val menuLayout = remember { mutableStateOf<RadialLayout?>(null) }
    val menuPick = remember { mutableStateOf(RadialPick()) }
    val touchMode = remember { mutableStateOf(AppConfig.touchMode) }
    var scrollPad by remember { mutableStateOf(AppConfig.scrollPad) }
    var padX by remember { mutableStateOf(0f) }
    var padY by remember { mutableStateOf(0f) }
    // Keyboard state that leaving the screen saves or releases.
    val mods = remember { mutableStateMapOf<String, Boolean>() }
    val text = remember { mutableStateOf(AppConfig.draft(session.targetId)) }
    val dragLock = remember { mutableStateOf(false) }
    // Keyed on session, the effect is disposed when this view leaves composition or the session
    // changes.
    DisposableEffect(session) { InputReleaseDisposable(session, mods, text, dragLock) }
    LaunchedEffect(session) { session.cursor.collect(LocalCursorCollector(gest, cursorFx, cursorFy)) }
    val ctx = LocalContext.current
    val clipboard = remember { ctx.getSystemService(ClipboardManager::class.java) }
    val lastClip = remember { mutableStateOf<String?>(null) }
    var showKeys by remember { mutableStateOf(false) }
    var showCursor by remember { mutableStateOf(AppConfig.showCursor) }
    var clipSync by remember { mutableStateOf(AppConfig.clipSync) }
    // Read once, so a change to these settings shows only when RemoteView is composed anew.
    val monitorBar = remember { AppConfig.monitorBar }
    val edgeHandle = remember { AppConfig.edgeHandle }
    // A layout or OS saved for this target wins; otherwise the host's reported platform or layout
    // picks the default, read once at first composition.
    var os by remember { mutableStateOf(AppConfig.keyOs(session.targetId) ?: defaultOsFor(session.platform.value)) }
    var layout by remember { mutableStateOf(AppConfig.keyLayout(session.targetId) ?: defaultLayoutFor(session.hostLayout.value)) }
    var editShortcuts by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPicked(ctx, session, uri, toast) }
    }
    // Each collector runs while this view is composed for this session and is cancelled with it.
    LaunchedEffect(session) { session.clipFromHost.collect(ClipSyncCollector(scope, lastClip, clipboard, toast)) }
    LaunchedEffect(session) { session.stills.collect(SaveJpegCollector(ctx)) }
    LaunchedEffect(session) {
        session.fileEvents.collect { e ->
            if (e.optString("t") == "get_done") session.takeDownload(e.optLong("id"))?.let { saveDownload(ctx, e.optString("name"), it, toast) }
        }
    }

    /** Zooms to [z] about the box's centre. */
    fun zoomTo(z: Float) {
        // The zoom is clamped to 0.5–8, and the pan is scaled by the same ratio. For example, zoom
        // 2 with pan (100, 40) and zoomTo(4) gives r = 2 and pan (200, 80). clampPan then limits
        // the pan for the new zoom.
        val nz = z.coerceIn(0.5f, 8f); val r = nz / zoom.value
        panX.value *= r; panY.value *= r; zoom.value = nz
        clampPan(geom, zoom, panX, panY)
    }
    /** What the radial menu's entry [key] does. */
    fun run(key: String) {
        when (key) {
            "keyboard" -> showKeys = !showKeys
            "screen" -> {
                val mons = session.monitors.value
                // With fewer than two monitors, nothing is switched and only the message shows.
                if (mons.size < 2) say(toast, "切り替えられる画面がありません")
                else mons[(mons.indexOfFirst { it.id == session.monitorId.value } + 1) % mons.size].let { m ->
                    session.selectMonitor("single", m.id); say(toast, "画面: ${m.name}")
                }
            }
            "disconnect" -> session.close()
            "clipboard.push" -> {
                val t = clipboard?.plainText(ctx).orEmpty()
                if (t.isEmpty()) say(toast, "クリップボードが空です") else { session.sendClip(t); say(toast, "PC へ送りました") }
            }
            "clipboard.pull" -> scope.launch {
                val t = session.fetchClip()
                if (t == null) say(toast, "PC のクリップボードを取得できませんでした")
                else { clipboard?.setPrimaryClip(ClipData.newPlainText("elc-remote", t)); say(toast, "PC から取得しました") }
            }
            "clipboard.sync" -> { clipSync = !clipSync; AppConfig.clipSync = clipSync; say(toast, if (clipSync) "自動同期: オン" else "自動同期: オフ") }
            "zoom.fit" -> { zoom.value = 1f; panX.value = 0f; panY.value = 0f }
            "zoom.in" -> zoomTo(zoom.value * 1.5f)
            "zoom.out" -> zoomTo(zoom.value / 1.5f)
            "zoom.200" -> zoomTo(2f)
            "input.mode" -> {
                touchMode.value = if (touchMode.value == "direct") "touchpad" else "direct"
                AppConfig.touchMode = touchMode.value
                say(toast, if (touchMode.value == "direct") "直接タッチ" else "タッチパッド")
            }
            "input.draglock" -> {
                dragLock.value = !dragLock.value
                // The drag lock presses or releases button 0 at the virtual cursor position kept
                // in gest, once per toggle.
                sendInput(session, "t" to if (dragLock.value) "md" else "mu", "b" to 0, "x" to gest.vx.toInt(), "y" to gest.vy.toInt())
            }
            "input.scrollpad" -> { scrollPad = !scrollPad; AppConfig.scrollPad = scrollPad }
            "input.cursor" -> { showCursor = !showCursor; AppConfig.showCursor = showCursor }
            "files.shot" -> image?.let { bmp ->
                scope.launch {
                    val jpeg = withContext(Dispatchers.Default) {
                        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                    }
                    saveJpeg(ctx, jpeg, "スクリーンショット")
                }
            } ?: say(toast, "保存できる画面がありません")
            "files.still" -> session.requestStill()
            "files.files" -> if (session.perm.value.files) pick.launch("*/*") else say(toast, "相手がファイルの受け渡しを許可していません")
            "session.layout" -> { layout = if (layout == LAYOUT_JIS) LAYOUT_US else LAYOUT_JIS; AppConfig.setKeyLayout(session.targetId, layout); say(toast, "配列: ${layout.uppercase()}") }
            "session.os" -> { os = if (os == OS_MAC) OS_WIN else OS_MAC; AppConfig.setKeyOs(session.targetId, os); say(toast, "キー OS: ${os.uppercase()}") }
            "session.auto" -> {
                AppConfig.setKeyLayout(session.targetId, null); AppConfig.setKeyOs(session.targetId, null)
                layout = defaultLayoutFor(session.hostLayout.value); os = defaultOsFor(session.platform.value)
                say(toast, "自動判定: ${os.uppercase()} / ${layout.uppercase()}")
            }
            "session.quality" -> {
                val names = presets.keys.toList()
                // Presets cycle in the map's key order and wrap at the end. A saved preset missing
                // from the map gives indexOf −1, so the first preset is chosen.
                val next = names[(names.indexOf(AppConfig.preset) + 1) % names.size]
                AppConfig.preset = next; session.setQuality(presets.getValue(next)); say(toast, "画質: ${presetLabels[next]}")
            }
            "session.info" -> info = listOf(session.name.value, "${session.platform.value} ${session.hostVersion.value}",
                "接続中: " + session.peers.value.joinToString { it.display },
                session.perm.value.deniedLabel.let { if (it.isEmpty()) "" else "許可されていない操作: $it" }).filter { it.isNotBlank() }.joinToString("\n")
        }
    }
    // Marks which menu toggles show as on; any key missing from this map shows as off.
    val on = mapOf("keyboard" to showKeys, "clipboard.sync" to clipSync, "input.mode" to (touchMode.value == "direct"),
        "input.draglock" to dragLock.value, "input.scrollpad" to scrollPad, "input.cursor" to showCursor)
    // Up to six saved shortcuts, plus an edit entry, become the SHORTCUTS item's children. Each
    // one sends its keys resolved for the current os.
    val shortcuts = AppConfig.getShortcuts().take(6).map { sc ->
        RadialItem(sc.name, Icons.Default.Bolt, action = { sendKeys(session, sc.resolved(os)) })
    } + RadialItem("編集", Icons.Default.Edit, action = { editShortcuts = true })
    // The menu items are rebuilt on every recomposition and stored in itemsHolder, so the
    // long-running gesture loop always sees the current items and on-flags.
    itemsHolder.items = MenuKey.arrange(MenuKey.entries.map { k ->
        RadialItem(k.title, k.icon, on = on[k.key] == true, key = k.key, action = { run(k.key) },
            children = if (k == MenuKey.SHORTCUTS) shortcuts
            else k.children.map { RadialItem(it.title, it.icon, on = on[it.key] == true, action = { run(it.key) }, key = it.key) })
    }, AppConfig.menuOrder, AppConfig.menuHidden, AppConfig.menuChildOrder)
    if (editShortcuts) ShortcutEditorSheet(os, layout) { editShortcuts = false }
    info?.let { t ->
        AlertDialog(onDismissRequest = { info = null }, title = { Text("接続先の情報") }, text = { Text(t) },
            confirmButton = { TextButton(onClick = { info = null }) { Text("閉じる") } })
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // geom is rewritten on each pass. coerceAtLeast(1) keeps the division finite before any
        // frame size is known. base is the fit scale: a 1080×2000 box and a 1920×1080 frame give
        // min(0.5625, 1.85) = 0.5625, so the frame fills the width at about 1080×608 at zoom 1.
        geom.boxW = constraints.maxWidth.toFloat(); geom.boxH = constraints.maxHeight.toFloat()
        geom.fw = frameSize.first.coerceAtLeast(1).toFloat(); geom.fh = frameSize.second.coerceAtLeast(1).toFloat()
        geom.base = minOf(geom.boxW / geom.fw, geom.boxH / geom.fh)
        val s = geom.base * zoom.value
        val (left, top) = frameOrigin(geom, zoom, panX, panY)
        // Both video views share this modifier, so they sit exactly where the bitmap is drawn on
        // the Canvas.
        val frameMod = Modifier.offset { IntOffset(left.roundToInt(), top.roundToInt()) }
            .size(with(density) { (geom.fw * s).toDp() }, with(density) { (geom.fh * s).toDp() })
        // Gesture thresholds are converted from dp to pixels here, because the gesture loop works
        // in pixels.
        val edgePx = with(density) { 16.dp.toPx() }
        val dtapDist = with(density) { 40.dp.toPx() }
        val longSlop = with(density) { 12.dp.toPx() }
        val openPx = with(density) { 56.dp.toPx() }

        // The video views lie under the touch layer, so that it gets every touch.
        if (surfaceMode) {
            AndroidView({ c -> SurfaceView(c).apply { holder.addCallback(VideoSurfaceCallback(session)) } }, frameMod)
        }
        // When the view is released, the track stops feeding it and the renderer is released.
        track?.let { t ->
            AndroidView({ c ->
                SurfaceViewRenderer(c).apply { init(RemoteSession.eglBase().eglBaseContext, TrackVideoEvents(session)); t.addSink(this) }
            }, frameMod, onRelease = { t.removeSink(it); it.release() })
        }
        Canvas(Modifier.fillMaxSize().semantics { contentDescription = "リモート画面" }
            .pointerInput(session) {
                awaitPointerEventScope {
                    trackSessionGestures(gest, itemsHolder, haptic, geom, edgePx, dtapDist, scope, touchSlop, longSlop,
                        openPx, menuLayout, menuPick, session, panX, zoom, panY, cursorFx, cursorFy, touchMode)
                }
            }) {
            image?.let { bmp ->
                drawImage(bmp.asImageBitmap(), dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize((geom.fw * s).roundToInt(), (geom.fh * s).roundToInt()))
            }
            if (showCursor) {
                // The cursor's frame coordinates are scaled by s and offset by the frame origin,
                // as the bitmap is. A white ring of 6dp sits under a blue dot of 4dp.
                drawCircle(Color.White, radius = 6.dp.toPx(), center = Offset(left + cursorFx.value * s, top + cursorFy.value * s))
                drawCircle(Color(0xFF3B7BF0), radius = 4.dp.toPx(), center = Offset(left + cursorFx.value * s, top + cursorFy.value * s))
            }
            // The handles only show where the edge swipe opens the menu.
            if (edgeHandle) listOf(0f, size.width - 4.dp.toPx()).forEach { x ->
                drawRoundRect(Color(0x99FFFFFF), Offset(x, size.height / 2 - 32.dp.toPx()), Size(4.dp.toPx(), 64.dp.toPx()), CornerRadius(2.dp.toPx()))
            }
        }
        Column(Modifier.align(Alignment.BottomCenter)) {
            if (showKeys) KeyBar(session, os, layout, mods, text)
            // The monitor bar shows only when enabled in settings and two or more monitors are
            // reported.
            if (monitorBar && monitors.size >= 2) Row(Modifier.fillMaxWidth().background(Color(0xE6161A20)).padding(4.dp),
                horizontalArrangement = Arrangement.Center) {
                monitors.forEach { m -> BarButton(m.name, m.id == monitorId) { session.selectMonitor("single", m.id) } }
            }
        }
        // The gesture loop sets menuLayout, and the overlay shows only while it is non-null.
        menuLayout.value?.let { RadialMenuOverlay(itemsHolder.items, it, menuPick.value) }
        if (scrollPad) {
            // The pad's offset is kept in local state and not saved. Scrolls are sent as wh events
            // at the virtual cursor position. Closing the pad hides it and saves the setting as
            // off.
            ScrollPad(padX, padY, onMove = { dx, dy -> padX += dx; padY += dy },
                onScroll = { dx, dy -> sendInput(session, "t" to "wh", "dx" to dx, "dy" to dy, "x" to gest.vx.toInt(), "y" to gest.vy.toInt()) },
                onClose = { scrollPad = false; AppConfig.scrollPad = false },
                size = PadSize.of(AppConfig.scrollPadSize), modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}
