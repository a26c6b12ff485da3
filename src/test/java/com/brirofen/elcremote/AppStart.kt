/*
 * Runs the whole app under Robolectric against a local RelayServer and saves a screenshot. The
 * server rule wraps the compose rule, so the relay is running and AppConfig.server points at it
 * before MainActivity is created, and it is shut down only after the activity rule ends. start
 * waits for enrolment and signaling. It then runs share and view as the elc.share and elc.view
 * system properties ask, draws the decor view into a PNG and prints the semantics tree's texts
 * with indentation.
 */
package com.brirofen.elcremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import android.app.Activity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brirofen.elcremote.host.HostService
import com.brirofen.elcremote.stub.RelayServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostEnroll
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the server stand-in, launches MainActivity under Robolectric
 * with the app pointed at it, writes the screen to target/screen.png and prints the screen's texts.
 * With -Delc.share=true it also shares this screen: the share icon, the consent, and a viewer (the
 * app's own RemoteSession) connecting with the passcode the card shows. Not a test; run it with
 * -Dtest=AppStart.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)

class AppStart {
    /**
     * The only relay in this class; the server rule below starts it, reads its url and shuts it
     * down.
     */
    private val relay = RelayServer()
    private val server = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                relay.start()
                AppConfig.init(ApplicationProvider.getApplicationContext())
                // Set before base.evaluate, so the activity that the inner compose rule launches
                // starts against this relay.
                AppConfig.server = relay.url
                // The finally shuts the relay down even when the run throws or a wait times out.
                try { base.evaluate() } finally { relay.shutdown() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server statement wraps the compose rule: the relay is up before the activity launches
     * and outlives it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        // Enrolment counts as settled once HostEnroll has posted a message or a device id exists;
        // each of the two waits allows 15 s.
        compose.waitUntil(15_000) { HostEnroll.message.value.isNotEmpty() || HostConfig.deviceId.isNotEmpty() }
        compose.waitUntil(15_000) { Signaling.online.value }
        // elc.view implies sharing. With elc.view=true, share runs with viewer=false and view then
        // connects through the UI. With only elc.share=true, share itself connects an in-process
        // RemoteSession.
        val connect = System.getProperty("elc.view") == "true"
        if (connect || System.getProperty("elc.share") == "true") share(viewer = !connect)
        if (connect) view()
        // A short pause and an idle wait let the last changes compose before the screen is drawn.
        Thread.sleep(500)
        compose.waitForIdle()
        val png = File("target/screen.png")
        val view = compose.activity.window.decorView
        // GraphicsMode NATIVE makes this draw real pixels; the bitmap takes the decor view's size.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("server: ${AppConfig.server}")
        println("screen: ${png.absolutePath}")
        printTexts(compose.onRoot().fetchSemanticsNode(), 0)
    }

    private fun share(viewer: Boolean) {
        // The click starts the screen-capture consent activity for result. Robolectric records it
        // instead of showing it, and it is read back on the next line.
        compose.onNodeWithContentDescription("画面共有を開始").performClick()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        println("consent asked: ${consent.intent.component ?: consent.intent.action}")
        // Feeds RESULT_OK back with the projection binder from screenCaptureConsent, as the system
        // would after the user agrees.
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, screenCaptureConsent())
        // The consent result asks to start HostService, and Robolectric only records that request.
        // The service is therefore built from the recorded intent, and onStartCommand is run by
        // hand with flags 0 and start id 1.
        Robolectric.buildService(HostService::class.java, shadowOf(compose.activity.application).nextStartedService)
            .create().startCommand(0, 1)
        // Polls the server's device info until this host is listed online; runBlocking keeps the
        // network call inside the polling lambda.
        until("host online") { runBlocking { Api.deviceInfo(HostConfig.deviceId) }?.online == true }
        if (!viewer) return
        // The name the viewer reports to the host; the wait at the end looks for the card's
        // connected-viewer text.
        AppConfig.viewerName = "居間のタブレット"
        // The local val shadows the Boolean parameter, which is not needed after the return above.
        // It connects with the passcode this host generated.
        val viewer = RemoteSession(compose.activity, HostConfig.deviceId, HostConfig.autoPasscode, "").also { it.start() }
        // Connected alone is not enough for the screenshot; the wait also needs a first decoded
        // image.
        until("viewer connected") { viewer.state.value == SessionState.Connected && viewer.image.value != null }
        println("viewer: ${viewer.state.value}, frame ${viewer.frameSize.value}, image ${viewer.image.value?.width}x${viewer.image.value?.height}")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("が接続中", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Connects from the connect card to this device's own host, as a user types it. */
    private fun view() {
        compose.onNodeWithText("000-000-000").performTextInput(HostConfig.deviceId)
        // The spinner and the streamed frames never let compose idle: its clock is driven by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("接続").performClick()
        // Each poll advances the hand-driven clock one frame until the passcode prompt appears.
        frames("パスコードを入れてください") { compose.onAllNodesWithText(it, substring = true) }
        // Takes the second node with exactly this text, counting on the dialog's input coming
        // after the first match in tree order.
        compose.onAllNodesWithText("パスコード")[1].performTextInput(HostConfig.autoPasscode)
        compose.onNodeWithText("OK").performClick()
        frames("リモート画面") { compose.onAllNodesWithContentDescription(it) }
        // Thirty steps of 50 ms, about 1.5 s, each advancing one frame so streamed images are
        // drawn before the screenshot.
        repeat(30) { Thread.sleep(50); compose.mainClock.advanceTimeByFrame() }
    }

    /**
     * With autoAdvance off nothing recomposes unless the clock moves, so each poll advances one
     * frame before it looks for the nodes.
     */
    private fun frames(what: String, nodes: (String) -> SemanticsNodeInteractionCollection) =
        until(what) { compose.mainClock.advanceTimeByFrame(); nodes(what).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Joins a node's Text, EditableText and ContentDescription values with " | ". Nodes with none
     * print nothing but are still descended. Indentation is two spaces per level, capped at depth
     * 8, so a node at depth 10 prints after 16 spaces.
     */
    private fun printTexts(n: SemanticsNode, depth: Int) {
        val texts = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        if (texts.isNotEmpty()) println("  ".repeat(depth.coerceAtMost(8)) + texts.joinToString(" | "))
        n.children.forEach { printTexts(it, depth + 1) }
    }
}
