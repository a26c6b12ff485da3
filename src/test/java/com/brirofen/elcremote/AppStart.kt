package com.brirofen.elcremote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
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
 * The start command (README): launches MainActivity under Robolectric, writes the screen to
 * target/screen.png and prints the screen's texts. Not a test; run it with -Dtest=AppStart.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppStart {
    private val server = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AppConfig.init(ApplicationProvider.getApplicationContext())
                AppConfig.server = "http://127.0.0.1:1" // closed, and below the ephemeral ports (no self-connect)
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        compose.waitUntil(15_000) { HostEnroll.message.value.isNotEmpty() || HostConfig.deviceId.isNotEmpty() }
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

    private fun printTexts(n: SemanticsNode, depth: Int) {
        val texts = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        if (texts.isNotEmpty()) println("  ".repeat(depth.coerceAtMost(8)) + texts.joinToString(" | "))
        n.children.forEach { printTexts(it, depth + 1) }
    }
}
