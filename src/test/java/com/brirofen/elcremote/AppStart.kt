package com.brirofen.elcremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import android.app.Activity
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.annotation.Config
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
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppStart {
    private val relay = RelayServer()
    private val server = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                relay.start()
                AppConfig.init(ApplicationProvider.getApplicationContext())
                AppConfig.server = relay.url
                try { base.evaluate() } finally { relay.shutdown() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        compose.waitUntil(15_000) { HostEnroll.message.value.isNotEmpty() || HostConfig.deviceId.isNotEmpty() }
        compose.waitUntil(15_000) { Signaling.online.value }
        if (System.getProperty("elc.share") == "true") share()
        Thread.sleep(500)
        compose.waitForIdle()
        val png = File("target/screen.png")
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("server: ${AppConfig.server}")
        println("screen: ${png.absolutePath}")
        printTexts(compose.onRoot().fetchSemanticsNode(), 0)
    }

    private fun share() {
        compose.onNodeWithContentDescription("画面共有を開始").performClick()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        println("consent asked: ${consent.intent.component ?: consent.intent.action}")
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, screenCaptureConsent())
        Robolectric.buildService(HostService::class.java, shadowOf(compose.activity.application).nextStartedService)
            .create().startCommand(0, 1)
        until("host online") { runBlocking { Api.deviceInfo(HostConfig.deviceId) }?.online == true }
        AppConfig.viewerName = "居間のタブレット"
        val viewer = RemoteSession(compose.activity, HostConfig.deviceId, HostConfig.autoPasscode, "").also { it.start() }
        until("viewer connected") { viewer.state.value == SessionState.Connected && viewer.image.value != null }
        println("viewer: ${viewer.state.value}, frame ${viewer.frameSize.value}, image ${viewer.image.value?.width}x${viewer.image.value?.height}")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("が接続中", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun printTexts(n: SemanticsNode, depth: Int) {
        val texts = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        if (texts.isNotEmpty()) println("  ".repeat(depth.coerceAtMost(8)) + texts.joinToString(" | "))
        n.children.forEach { printTexts(it, depth + 1) }
    }
}
