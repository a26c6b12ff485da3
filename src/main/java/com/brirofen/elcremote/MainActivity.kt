/*
 * At launch, AppConfig, HostConfig and Eula are initialised from this activity, a Signaling
 * connection is started on an IO coroutine whose exceptions runCatching discards, and then
 * SettingsScreen is shown inside MaterialTheme.
 */
package com.brirofen.elcremote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.brirofen.elcremote.host.Eula
import com.brirofen.elcremote.host.HostConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.init(this)
        HostConfig.init(this)
        Eula.init(this)
        // 接続は起動と同時に裏で開始（失敗は無視）。
        CoroutineScope(Dispatchers.IO).launch { runCatching { Signaling.connect() } }
        setContent { MaterialTheme { SettingsScreen() } }
    }
}
