/*
 * Runs MainActivity against the RelayServer stub and this app's own HostService. Before each test,
 * a shadow accessibility service from connectedInjector() is kept as the injector and sharing
 * starts, so the host side is live when a test connects by device id and passcode. Checks then
 * read what reached the host: the gestures the injector recorded, pixels of the drawn window, or
 * pictures saved to the app's Pictures folder. After each test the host service is stopped, then
 * the server.
 */
package com.brirofen.elcremote

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Environment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostService
import com.brirofen.elcremote.stub.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAccessibilityService

/** Connecting from the main screen to this app's own host, seeing its screen, touching it and saving it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = RelayServer()
    private val started = serverStarted(server, app) { freshAuthGuard() }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(started).around(compose)
    private lateinit var injector: ShadowAccessibilityService

    @Before
    fun share() {
        // Rules wrap @Before, so this runs with the server up and MainActivity already launched.
        injector = connectedInjector()
        startSharing(app)
    }

    @After
    fun tearDown() {
        HostService.stop(app)
        stopServer(server)
    }

    private fun shown(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun connect(passcode: String) {
        compose.onNodeWithText("000-000-000").performTextInput(HostConfig.deviceId)
        compose.onNodeWithText("接続").performClick()
        shown("のパスコードを入れてください")
        // Two nodes carry this text, and the passcode is typed into the second.
        compose.onAllNodesWithText("パスコード")[1].performTextInput(passcode)
        compose.onNodeWithText("OK").performClick()
    }

    private fun view() = compose.onNodeWithContentDescription("リモート画面")
    private fun connected() = compose.waitUntil(20_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("リモート画面")).fetchSemanticsNodes().isNotEmpty()
    }

    /** The point that a touch at [at] of the view reaches on the host, in device pixels. */
    private fun lastTap(): RectF {
        // Takes the first stroke of the last gesture the injector recorded and returns its path's
        // exact bounds. A tap is a single point, so left equals right, while a swipe has height.
        until("gesture") { injector.gesturesDispatched.isNotEmpty() }
        return RectF().also { injector.gesturesDispatched.last().description().getStroke(0).path.computeBounds(it, true) }
    }

    @Test
    fun wrongPasscodeShowsTheHostsMessage() {
        connect("999999x")
        // The host answers the wrong passcode with its own message, here with four tries left.
        shown("パスコードが違います(残り 4 回)")
        shown("閉じる") // the message shows in the dialog a moment before the failed screen
        compose.onNodeWithText("閉じる").performClick()
        shown("接続先の端末ID")
    }

    @Test
    fun theHostsFrameIsDrawnAndADirectTapLandsUnderTheFinger() {
        AppConfig.touchMode = "direct"
        connect(HostConfig.autoPasscode)
        connected()
        until("frame drawn") {
            val v = compose.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            compose.runOnUiThread { v.draw(Canvas(bmp)) }
            // Passes once the window, drawn into a bitmap on the UI thread, has a centre pixel
            // whose red is above 40 and which is not opaque black.
            bmp.getPixel(v.width / 2, v.height / 2).let { Color.red(it) > 40 && it != Color.BLACK }
        }
        // The view is fitted: its centre shows the centre of the host's screen.
        view().performTouchInput { click(center) }
        val cap = CaptureSize.of(app)
        val at = lastTap()
        // The tolerance is 2 pixels: with a 720 by 1280 capture, for example, the tap must land
        // near (360, 640).
        assertEquals(cap.first / 2f, at.left, 2f); assertEquals(cap.second / 2f, at.top, 2f)
    }

    @Test
    fun touchpadTapClicksAtTheMovedCursorAndTwoFingersScroll() {
        AppConfig.touchMode = "touchpad"
        connect(HostConfig.autoPasscode)
        connected()
        // A one-finger drag of 120 by 40 view pixels moves the cursor. The tap after it must click
        // as one point with a nonzero x.
        view().performTouchInput { down(center); moveBy(Offset(60f, 0f)); moveBy(Offset(60f, 40f)); up() }
        view().performTouchInput { click(center) }
        val at = lastTap()
        assertNotEquals(0f, at.left); assertEquals(at.left, at.right); assertEquals(at.top, at.bottom)
        // These are the gestures counted so far, so the wait below passes only on a new one.
        val taps = injector.gesturesDispatched.size
        view().performTouchInput {
            down(0, center); down(1, center + Offset(100f, 0f))
            // Both fingers move up together in six steps of 30, 180 view pixels in all.
            repeat(6) { moveBy(0, Offset(0f, -30f)); moveBy(1, Offset(0f, -30f)) }
            up(0); up(1)
        }
        until("scroll swipe") { injector.gesturesDispatched.size > taps }
        val swipe = lastTap()
        assertNotEquals(swipe.top, swipe.bottom)
    }

    @Test
    fun theMenuFollowsTheSavedOrderAndSavesTheHostsStillAndAShot() {
        AppConfig.menuOrder = listOf("files")
        AppConfig.menuHidden = setOf("keyboard", "files.files")
        connect(HostConfig.autoPasscode)
        connected()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Reads the width and height of each saved picture, sorted by file name;
        // inJustDecodeBounds means no pixels are decoded.
        fun sizes() = dir.listFiles().orEmpty().sortedBy { it.name }.map { f ->
            BitmapFactory.Options().apply { inJustDecodeBounds = true; f.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, this) } }.let { it.outWidth to it.outHeight }
        }
        // Files first, keyboard gone: 8 entries; the files fan holds shot and still.
        pickFromMenu(view(), 0, 8, 1, 2)
        until("still saved") { sizes().size == 1 }
        // The still is saved at the full capture size.
        assertEquals(listOf(CaptureSize.of(app)), sizes())
        pickFromMenu(view(), 0, 8, 0, 2)
        until("shot saved") { sizes().size == 2 }
        // The shot's width is positive and below the capture's width.
        assertTrue(sizes().last().first in 1 until CaptureSize.of(app).first)
    }
}
