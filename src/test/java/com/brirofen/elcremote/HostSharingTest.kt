/*
 * Tests HostService end to end in one process. setUp starts a RelayServer, points AppConfig and
 * HostConfig at it and resets AuthGuard's in-memory lock. Each test then starts sharing and
 * connects RemoteSession viewers with chosen passcodes. ended waits for a session to fail, returns
 * its message and closes it. tearDown stops the service before the server.
 */
package com.brirofen.elcremote

import android.app.Application
import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostService
import com.brirofen.elcremote.stub.RelayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** This device shares its screen; viewers are the app's own RemoteSession over the relay. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSharingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: RelayServer

    @Before
    fun setUp() {
        server = RelayServer().start()
        AppConfig.init(app); HostConfig.init(app)
        AppConfig.server = server.url
        AppConfig.viewerName = "テスト端末"
        // AuthGuard's counters are static; without this reset, wrong passcodes from an earlier
        // test could already have locked this one.
        freshAuthGuard()
    }

    @After
    fun tearDown() {
        HostService.stop(app)
        stopServer(server)
    }

    private fun viewer(passcode: String) = RemoteSession(app, HostConfig.deviceId, passcode, "").also { it.start() }

    private fun ended(s: RemoteSession): String {
        until("session ended") { s.state.value is SessionState.Failed }
        // Closing after reading the message keeps repeated viewers from piling up on the host.
        return (s.state.value as SessionState.Failed).message.also { s.close() }
    }

    @Test
    fun sharedScreenReachesTheViewerAndItsTapComesBack() {
        val injector = connectedInjector()
        startSharing(app)
        val s = viewer(HostConfig.autoPasscode)
        until("connected") { s.state.value == SessionState.Connected }
        assertTrue(s.onRelay.value)
        assertEquals(listOf("テスト端末"), HostService.watchers.value)

        until("first frame") { s.image.value != null }
        assertEquals(CaptureSize.of(app), s.frameSize.value)
        // The image is three quarters of the capture size: a capture 1088 px wide arrives 816 px
        // wide.
        assertEquals(s.frameSize.value.first * 3 / 4, s.image.value!!.width) // balanced: scale 0.75

        // md then mu with button 0 at one point make a tap. The single-point stroke path has
        // bounds that collapse to (100, 200, 100, 200).
        s.sendInput(JSONObject().put("t", "md").put("b", 0).put("x", 100).put("y", 200))
        s.sendInput(JSONObject().put("t", "mu").put("b", 0).put("x", 100).put("y", 200))
        until("tap dispatched") { injector.gesturesDispatched.isNotEmpty() }
        val stroke = injector.gesturesDispatched[0].description().getStroke(0)
        val at = RectF().also { stroke.path.computeBounds(it, true) }
        assertEquals(RectF(100f, 200f, 100f, 200f), at)

        // Stopping the host ends the viewer with the disconnect message, empties the watcher list
        // and turns sharing off.
        HostService.stop(app)
        assertEquals("接続が切れました", ended(s))
        assertEquals(emptyList<String>(), HostService.watchers.value)
        assertTrue(!HostConfig.enabled)
    }

    @Test
    fun wrongPasscodesCountDownThenLock() {
        startSharing(app)
        // Five wrong tries: the first reports 4 left, three more count down, and the fifth returns
        // the lock message.
        assertEquals("パスコードが違います(残り 4 回)", ended(viewer("000000x")))
        repeat(3) { ended(viewer("000000x")) }
        assertTrue(ended(viewer("000000x")).startsWith("パスコードを続けて間違えたため"))
        // Locked: even the right passcode is refused now.
        assertTrue(ended(viewer(HostConfig.autoPasscode)).startsWith("パスコードを続けて間違えたため"))
    }

    @Test
    fun fixedPasscodeWorksInBothModeOnly() {
        // Setting a fixed passcode switches the mode to both. After a switch back to auto, the
        // same passcode counts as a wrong try.
        HostConfig.setFixedPasscode("unattended1")
        assertEquals("both", HostConfig.passcodeMode)
        startSharing(app)
        val s = viewer("unattended1")
        until("connected") { s.state.value == SessionState.Connected }
        s.close()
        HostConfig.passcodeMode = "auto"
        assertEquals("パスコードが違います(残り 4 回)", ended(viewer("unattended1")))
    }
}
