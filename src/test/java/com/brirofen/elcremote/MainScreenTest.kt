/*
 * Starts MainActivity with AppConfig.server set to a loopback port where nothing listens, so
 * server connections are refused and the screen shows its offline state. The closedServer rule
 * wraps the compose rule so the address is in place before the activity is created. Tests drive
 * the connect card, the settings rows and the battery row through the compose test API. One test
 * brings up a real RelayServer partway through to see signaling connect.
 */
package com.brirofen.elcremote

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brirofen.elcremote.stub.RelayServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** The main screen as MainActivity starts it, with the server pointed at a closed loopback port. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    private val closedServer = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                AppConfig.init(ApplicationProvider.getApplicationContext())
                AppConfig.server = "http://127.0.0.1:1" // closed, and below the ephemeral ports (no self-connect)
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(closedServer).around(compose)

    @Test
    fun startShowsBothCardsAndTheOfflineNotice() {
        compose.onNodeWithText("この端末").assertIsDisplayed()
        compose.onNodeWithText("接続先の端末ID").assertIsDisplayed()
        compose.onNodeWithText("接続").assertIsDisplayed()
        compose.onNodeWithText("サーバー未接続", substring = true).assertIsDisplayed()
    }

    @Test
    fun connectRefusesAShortId() {
        // Five digits typed into the id field must be refused with the nine-digit message.
        compose.onNodeWithText("000-000-000").performTextInput("12345")
        compose.onNodeWithText("接続").performClick()
        compose.onNodeWithText("端末IDは 9 桁の数字です").assertIsDisplayed()
    }

    @Test
    fun signalingComesUpOnceTheServerDoes() {
        // A refused connection fails at once, possibly before the socket has been handed back.
        assertTrue(runCatching { runBlocking { Signaling.connect() } }.isFailure)
        // The relay starts only now; after repointing the server, a second connect succeeds and
        // online is already true when it returns.
        val server = RelayServer().start()
        AppConfig.server = server.url
        runBlocking { Signaling.connect() }
        assertTrue(Signaling.online.value)
        // Stopped here so the signaling socket is closed before the next test.
        stopServer(server)
    }

    @Test
    fun settingsPersist() {
        compose.onNodeWithText("サーバー URL").performScrollTo().performTextReplacement("http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9", AppConfig.server)
        compose.onNodeWithText("この端末の表示名(相手に見える名前)").performTextReplacement("居間のタブレット")
        assertEquals("居間のタブレット", AppConfig.viewerName)

        // Stores a passcode directly, so the clear button has something to erase.
        AppConfig.setPasscodeFor("123456789", "secret1")
        compose.onNodeWithText("覚えたパスコードを消す").performScrollTo().performClick()
        compose.onNodeWithText("消しました").assertIsDisplayed()
        assertNull(AppConfig.passcodeFor("123456789"))

        compose.onNodeWithText("大").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("large", AppConfig.scrollPadSize)

        compose.onNodeWithText(MenuKey.KEYBOARD.title).performScrollTo()
        // The first ▼ moves the top entry down one place, which leaves session ahead of keyboard.
        compose.onAllNodesWithText("▼")[0].performClick()
        assertEquals(listOf("session", "keyboard"), AppConfig.menuOrder.take(2))
    }

    @Test
    fun theBatteryRowOpensItsSettingsWhileNotExempt() {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("バッテリー最適化の除外"))
        // onLast takes the battery row's button, not the accessibility row's that EnrolTest
        // reaches with index 0.
        compose.onAllNodesWithText("設定を開く").onLast().performClick()
        // Robolectric does not report the app as exempt, so the click opens the battery
        // optimisation settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity?.action)
    }
}
