package com.brirofen.elcremote

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.brirofen.elcremote.host.AuthGuard
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostService
import com.brirofen.elcremote.host.InputInjector
import com.brirofen.elcremote.stub.RelayServer
import java.lang.reflect.Proxy
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAccessibilityService

/** Starts [server], points the app's settings at it and runs [ready] before each test. */
fun serverStarted(server: RelayServer, app: Application, ready: () -> Unit) = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            server.start()
            AppConfig.init(app); HostConfig.init(app)
            AppConfig.server = server.url
            ready()
            base.evaluate()
        }
    }
}

/** Polls [cond] while letting the paused main looper run, failing with [what] after [ms]. */
fun until(what: String, ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out: $what")
}

/**
 * The system's side of the screen-capture consent: its result carries the projection binder that
 * MediaProjectionManager turns into a MediaProjection (Robolectric has none).
 */
fun screenCaptureConsent(): Intent {
    lateinit var binder: Binder
    val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
        when {
            m.name == "asBinder" -> binder
            m.returnType == java.lang.Boolean.TYPE -> true
            m.returnType == Integer.TYPE -> 0
            else -> null
        }
    } as IMediaProjection
    binder = object : Binder() { override fun queryLocalInterface(descriptor: String) = projection }
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
}

/** A fresh process's AuthGuard (its lock lives in memory). */
fun freshAuthGuard() {
    listOf("lockedUntil", "fails").forEach { f ->
        AuthGuard::class.java.getDeclaredField(f).apply { isAccessible = true }.let {
            if (it.type == java.lang.Long.TYPE) it.setLong(null, 0L) else it.setInt(null, 0)
        }
    }
}

/** The accessibility service as the system binds it once the user has enabled it. */
fun connectedInjector(): ShadowAccessibilityService {
    val service = Robolectric.setupService(InputInjector::class.java)
    InputInjector::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    return shadowOf(service)
}

/** Starts HostService the way the consent result does, and waits until the host is online. */
fun startSharing(app: Application) {
    HostService.start(app, Activity.RESULT_OK, screenCaptureConsent())
    Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    until("host online") {
        val id = HostConfig.deviceId
        id.isNotEmpty() && runBlocking { Api.deviceInfo(id) }?.online == true
    }
}

/** Stops the server and waits until the app's signaling socket has seen it go. */
fun stopServer(server: RelayServer) {
    server.shutdown()
    until("signaling closed", 5_000) { !Signaling.online.value }
}

/** The capture size CaptureHub takes: the real display size, rounded down to multiples of 16. */
object CaptureSize {
    fun of(app: Application): Pair<Int, Int> {
        val m = android.util.DisplayMetrics()
        @Suppress("DEPRECATION")
        app.getSystemService(android.view.WindowManager::class.java)!!.defaultDisplay.getRealMetrics(m)
        return m.widthPixels / 16 * 16 to m.heightPixels / 16 * 16
    }
}

/**
 * Opens the session's radial menu with a swipe in from the left edge of [view], moves onto the
 * [top]th of [n] entries and, when it has [kids], onto its [child]th, then lifts.
 */
fun pickFromMenu(view: SemanticsNodeInteraction, top: Int, n: Int, child: Int = -1, kids: Int = 0) {
    view.performTouchInput {
        val start = Offset(2f, centerY)
        val lay = RadialLayout(start, true, height.toFloat(), this)
        down(start)
        moveTo(start + Offset(60.dp.toPx(), 0f))
        moveTo(lay.topPos(top, n))
        if (kids > 0) moveTo(lay.childPos(top, n, child, kids))
        up()
    }
}

/** The switch of the settings row titled [title]: the row's texts and its switch are siblings. */
fun ComposeTestRule.switchOf(title: String): SemanticsNodeInteraction {
    val t = onNodeWithText(title).performScrollTo().fetchSemanticsNode()
    val switch = t.parent!!.children.dropWhile { it.id != t.id }.first { SemanticsProperties.ToggleableState in it.config }
    return onNode(SemanticsMatcher("the switch of $title") { it.id == switch.id })
}
