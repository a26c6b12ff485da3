/*
 * Calls BootReceiver.onReceive directly with a BOOT_COMPLETED intent and reads the notice it
 * leaves in HostService.statusText, once with sharing saved off and once with it on.
 */
package com.brirofen.elcremote

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brirofen.elcremote.host.BootReceiver
import com.brirofen.elcremote.host.HostConfig
import com.brirofen.elcremote.host.HostService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** After a reboot the card asks to start sharing again, only when it was on. */
@RunWith(AndroidJUnit4::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun boot(sharing: Boolean): String {
        // statusText is shared state, so it is cleared first; otherwise a later call could read an
        // earlier boot's text.
        HostService.statusText.value = ""
        HostConfig.init(app); HostConfig.enabled = sharing
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        return HostService.statusText.value
    }

    @Test
    fun noticeOnlyWhenSharingWasOn() {
        // The off case must leave statusText exactly empty.
        assertEquals("", boot(sharing = false))
        assertEquals("再起動しました。アプリを開いて「開始」を押してください", boot(sharing = true))
    }
}
