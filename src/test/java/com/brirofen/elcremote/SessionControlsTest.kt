/*
 * Drives MainActivity through Compose tests against the RelayServer stub and a RecordingHost that
 * reports darwin, then checks what the host recorded: key events through host.keys(), and channel
 * and JSON pairs in host.got. The started rule starts the host and stores a passcode before the
 * activity launches. Every test connects through connect(), picks from the radial menu through
 * menu(), and waits with until() or shown(). Some tests also send control or file messages from
 * the host, then check the phone's clipboard, screen text or saved files.
 */
package com.brirofen.elcremote

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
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
import com.brirofen.elcremote.host.RelayClient
import com.brirofen.elcremote.stub.RelayServer
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The session's controls from the radial menu, against a mac host that records what arrives. */
@RunWith(AndroidJUnit4::class)
class SessionControlsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = RelayServer()
    private val host = RecordingHost("darwin")
    /**
     * connect() types no passcode, so one is stored on the phone for the host's device id before
     * the activity starts.
     */
    private val started = serverStarted(server, app) {
        host.start()
        AppConfig.setPasscodeFor(HostConfig.deviceId, "123456")
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * started is the outer rule, so the server, the host and the passcode are set up before the
     * compose rule launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(started).around(compose)
    private val clipboard by lazy { app.getSystemService(ClipboardManager::class.java)!! }

    @After
    fun tearDown() {
        host.stop()
        stopServer(server)
    }

    private fun connect() {
        compose.onNodeWithText("000-000-000").performTextInput(HostConfig.deviceId)
        compose.onNodeWithText("接続").performClick()
        // Waits up to 20 seconds for the session view to exist, finding it by its description;
        // waitUntil throws when the time runs out.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("リモート画面")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Picks from the default menu: keyboard, session, screen, shortcuts, clipboard, zoom, input, files, disconnect. */
    private fun menu(top: Int, child: Int = -1, kids: Int = 0) =
        pickFromMenu(compose.onNodeWithContentDescription("リモート画面"), top, 9, child, kids)

    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Null when the phone's clipboard holds no clip, or when its first item has no text.
     */
    private fun phoneClip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun typedTextAndKeyBarKeysReachTheHost() {
        connect()
        menu(0)
        // Six events are expected: a gives KeyA down and up, and the capital B gives KeyB wrapped
        // in ShiftLeft.
        compose.onNode(hasSetTextAction()).performTextInput("aB")
        until("typed") { host.keys().size >= 6 }
        assertEquals(listOf("kd KeyA", "ku KeyA", "kd ShiftLeft", "kd KeyB", "ku KeyB", "ku ShiftLeft"), host.keys())
        // A modifier stays down until the next key, then comes up after it.
        compose.onNodeWithText("⌃").performClick()
        compose.onNodeWithText("Tab").performClick()
        until("modified key") { host.keys().size >= 10 }
        // drop(6) skips the six events from the typing above; Control plus Tab adds four more,
        // which makes the 10 waited for.
        assertEquals(listOf("kd ControlLeft", "kd Tab", "ku Tab", "ku ControlLeft"), host.keys().drop(6))
    }

    @Test
    fun withoutDirectInputTheSendButtonPastesTheText() {
        compose.switchOf("キー入力を都度送信する").performClick()
        compose.waitForIdle()
        assertEquals(false, AppConfig.directInput)
        connect()
        menu(0)
        compose.onNode(hasSetTextAction()).performTextInput("こんにちは")
        compose.onNodeWithContentDescription("送る").performClick()
        until("pasted") { host.keys().size >= 4 }
        // With direct input off the text is not typed. It goes over the control channel as a clip
        // message, and Command+V, MetaLeft on this darwin host, pastes it.
        assertEquals(listOf("kd MetaLeft", "kd KeyV", "ku KeyV", "ku MetaLeft"), host.keys())
        assertEquals("こんにちは", host.got.first { it.first == RelayClient.CH_CTRL && it.second.optString("t") == "clip" }.second.getString("text"))
    }

    @Test
    fun aShortcutSendsItsKeysForTheHostsOs() {
        connect()
        menu(3, 0, 7) // the first shortcut, Mod+C: Command on a mac
        until("shortcut") { host.keys().size >= 4 }
        assertEquals(listOf("kd MetaLeft", "kd KeyC", "ku KeyC", "ku MetaLeft"), host.keys())
    }

    @Test
    fun twoFingerTapRightClicksAndASecondFingerEndsATapTapDrag() {
        connect()
        // Joins t and b of each input message into one string, so "md 2" means t md with b 2;
        // optInt gives 0 when b is missing.
        fun count(what: String) = host.got.count { (ch, m) -> ch == RelayClient.CH_INPUT && "${m.optString("t")} ${m.optInt("b")}" == what }
        val view = compose.onNodeWithContentDescription("リモート画面")
        // The fingers lift one after the other, as they usually do.
        view.performTouchInput { down(0, center); down(1, center - Offset(80f, 0f)); up(0); up(1) }
        until("right click") { count("mu 2") == 1 }
        // Tap, then tap and drag: a second finger landing mid-drag lets the held button go.
        view.performTouchInput { click(center); down(0, center); moveBy(0, Offset(0f, 40f)); down(1, center - Offset(80f, 0f)); up(0); up(1) }
        // Totals over both gestures: the first gives one md 2 and one mu 2. The second gives md 0
        // and mu 0 for its click, md 0 for the hold and mu 0 when the second finger lands, and the
        // assertions require it to add one more md 2 and mu 2.
        until("button released") { count("mu 2") == 2 && count("mu 0") == 2 }
        assertEquals(listOf(2, 2), listOf(count("md 0"), count("md 2")))
    }

    @Test
    fun theMonitorBarSelectsAnotherMonitor() {
        host.monitors = JSONArray().put(JSONObject().put("id", 0).put("name", "左の画面").put("w", 1280).put("h", 800).put("primary", true))
            .put(JSONObject().put("id", 1).put("name", "右の画面").put("w", 1920).put("h", 1080))
        connect()
        compose.onNodeWithText("右の画面").performClick()
        until("select") { host.got.any { it.first == RelayClient.CH_CTRL && it.second.optString("t") == "select" } }
        assertEquals(1, host.got.first { it.second.optString("t") == "select" }.second.getInt("id"))
    }

    @Test
    fun clipboardPushPullAndSync() {
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "電話の文"))
        connect()
        // Index 4 is clipboard with three children: 0 pushes the phone's clip set above, 1 pulls
        // the host's, and 2 switches automatic sync.
        menu(4, 0, 3)
        until("pushed") { host.got.any { it.first == RelayClient.CH_CTRL && it.second.optString("text") == "電話の文" } }
        menu(4, 2, 3)
        shown("自動同期: オフ")
        assertEquals(false, AppConfig.clipSync)
        host.clip = "ホストの文"
        menu(4, 1, 3)
        shown("PC から取得しました")
        assertEquals("ホストの文", phoneClip())
        // A pull shows its own message, so the notice for a copy sent by the host must not have
        // appeared.
        assertTrue(compose.onAllNodesWithText("取り込みました", substring = true).fetchSemanticsNodes().isEmpty())
        // Picks sync again so that the host's clip message below is taken into the phone's
        // clipboard.
        menu(4, 2, 3)
        host.ctrl(JSONObject().put("t", "clip").put("text", "ホストのコピー"))
        shown("PC のコピーを取り込みました")
        assertEquals("ホストのコピー", phoneClip())
    }

    @Test
    fun aPickedFileReachesTheHostAndADownloadIsSaved() {
        connect()
        menu(7, 2, 3)
        val activity = shadowOf(compose.activity)
        until("file picker") { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val picked = File(app.cacheDir, "メモ.txt").apply { writeText("こんにちは") }
        // The picked file is handed back as a file URI on the UI thread, as the activity result of
        // the recorded request.
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        until("put") { host.got.any { it.first == RelayClient.CH_FILE } }
        val put = host.got.first { it.first == RelayClient.CH_FILE }.second
        assertEquals(listOf("put", "メモ.txt", "こんにちは"),
            listOf(put.getString("t"), put.getString("name"), String(Base64.getDecoder().decode(put.getString("data")))))

        val body = "ホストからの報告".toByteArray()
        // The download arrives as two binary frames on the file channel. Each has a 9-byte header
        // (a byte 2, then the id 7 and the offset as big-endian ints), followed by the data. The
        // body is 24 UTF-8 bytes, eight characters of three bytes each, so the frames carry bytes
        // 0 to 5 and 6 to 23.
        listOf(0 to body.copyOfRange(0, 6), 6 to body.copyOfRange(6, body.size)).forEach { (offset, part) ->
            host.send(RelayClient.CH_FILE, RelayClient.FLAG_BINARY, ByteBuffer.allocate(9 + part.size).put(2).putInt(7).putInt(offset).put(part).array())
        }
        // get_done with the same id 7 gives the name under which the joined bytes are saved in the
        // app's Downloads folder.
        host.send(RelayClient.CH_FILE, 0, JSONObject().put("t", "get_done").put("id", 7).put("name", "report.txt").toString().toByteArray())
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt")
        until("download saved") { saved.isFile && saved.readBytes().contentEquals(body) }

        // Control messages are taken in order: once the clip has landed, so has the withdrawn permission.
        host.ctrl(JSONObject().put("t", "perm").put("files", false))
        host.ctrl(JSONObject().put("t", "clip").put("text", "perm"))
        until("perm") { phoneClip() == "perm" }
        // With files withdrawn, the same pick shows a refusal and starts no picker.
        menu(7, 2, 3)
        shown("許可していません")
        assertEquals(null, activity.peekNextStartedActivityForResult())
    }
}
