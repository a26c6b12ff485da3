/*
 * Runs MainActivity against a local RelayServer and checks enrolment, the accessibility
 * disclosure, a server licence prompt and deleting this device's registration. The started rule
 * wraps the compose rule, so the relay is running and AppConfig.server is set before the activity
 * is created. Only a method whose name contains Eula gets a relay with a licence, which holds
 * enrolment back until it is accepted. tearDown stops the relay and waits until signaling reports
 * offline.
 */
package com.brirofen.elcremote

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.InputInjector
import com.brirofen.elcremote.stub.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Host enrolment from the main screen, the accessibility disclosure and forgetting this device. */
@RunWith(AndroidJUnit4::class)
class EnrolTest {
    private val server = RelayServer()
    private val started = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                // Keyed on the method name, so only aServerEulaIsAskedForThenAccepted gets a
                // licence; it is set before the relay starts.
                if (d.methodName.contains("Eula")) server.eula = RelayServer.Eula("2", "h2", "第 2 版の利用許諾です。")
                server.start()
                AppConfig.init(ApplicationProvider.getApplicationContext())
                AppConfig.server = server.url
                // Unlike AppStart there is no finally here; the relay is stopped by tearDown.
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(started).around(compose)

    @After fun tearDown() = stopServer(server)

    /**
     * Matches substrings and waits up to 20 s, so part of a longer message is enough.
     */
    private fun shown(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun enrolmentShowsTheIdAndPasscode() {
        until("enrolled") { HostConfig.deviceId.isNotEmpty() }
        // On a loaded machine Robolectric sometimes stops recomposing this screen once enrolment has
        // run (seen in this test only, after the licence test); a new start composes the card afresh.
        compose.activityRule.scenario.recreate()
        shown(formattedId(HostConfig.deviceId))
        // The auto passcode must appear as a node with exactly its text.
        compose.onNodeWithText(HostConfig.autoPasscode).assertIsDisplayed()
    }

    @Test
    fun theAccessibilityDisclosureComesBeforeItsSettings() {
        // Another test may have left the accessibility service bound; here it is off, as on a new phone.
        Robolectric.buildService(InputInjector::class.java).create().destroy()
        until("enrolled") { HostConfig.deviceId.isNotEmpty() }
        // Same fresh composition as in the test above, for the same reason.
        compose.activityRule.scenario.recreate()
        shown(formattedId(HostConfig.deviceId))
        val activity = shadowOf(compose.activity)
        // The first click is cancelled to show that cancelling starts nothing and that the
        // disclosure comes back on the next click.
        compose.onAllNodesWithText("設定を開く")[0].performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onAllNodesWithText("設定を開く")[0].performClick()
        compose.onNodeWithText("Allow control on this phone?").assertIsDisplayed()
        // Nothing has been started while the disclosure is open.
        assertNull(activity.peekNextStartedActivity())
        compose.onNodeWithText("I agree").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)
        // Agreeing starts the accessibility settings exactly once.
        assertNull(activity.peekNextStartedActivity())
    }

    @Test
    fun aServerEulaIsAskedForThenAccepted() {
        shown("第 2 版の利用許諾です。")
        compose.onNodeWithText("利用許諾への同意が要ります。").assertIsDisplayed()
        // While the licence is unaccepted, enrolment has not happened and the id stays empty.
        assertEquals("", HostConfig.deviceId)
        compose.onNodeWithText("同意する").performClick()
        until("enrolled") { HostConfig.deviceId.isNotEmpty() }
        shown(formattedId(HostConfig.deviceId))
    }

    @Test
    fun forgetDeletesOnTheServerAndWipesTheIdentity() {
        until("enrolled") { HostConfig.deviceId.isNotEmpty() }
        val id = HostConfig.deviceId
        // The forget row lies below the fold, so the scrollable container is scrolled to it first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("この端末の登録を消す"))
        compose.onNodeWithText("消す").performClick()
        // The second node with this text is the confirmation's button; the first is the row's own.
        compose.onAllNodesWithText("消す")[1].performClick()
        shown("登録を消しました。")
        assertTrue(HostConfig.deviceId.isEmpty() && HostConfig.token.isEmpty())
        // After a server-side delete, deviceInfo for the old id returns null.
        assertEquals(null, kotlinx.coroutines.runBlocking { Api.deviceInfo(id) })
    }

    @Test
    fun forgetSaysSoWhenTheServerRefuses() {
        until("enrolled") { HostConfig.deviceId.isNotEmpty() }
        // A wrong token makes the server refuse the delete. The local id is still wiped, and the
        // message reports the refusal.
        HostConfig.token = "not-the-token"
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("この端末の登録を消す"))
        compose.onNodeWithText("消す").performClick()
        compose.onAllNodesWithText("消す")[1].performClick()
        shown("サーバーの登録は消せませんでしたが")
        assertTrue(HostConfig.deviceId.isEmpty())
    }
}
