/*
 * Holds the home screen's fixed icon and button labels as composable lambdas, each created once in
 * an object. Every caller therefore passes the same lambda instance instead of building a new one
 * on each recomposition.
 */
package com.brirofen.elcremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The home screen's fixed button contents. */
object HomeScreenSingletons {
    /**
     * The icon is drawn at 18dp, and its content description names the action for screen readers.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "パスコードを変える", modifier = Modifier.size(18.dp))
    }
    val settingsLabel: @Composable RowScope.() -> Unit = { Text("設定を開く") }
    val reconnectLabel: @Composable RowScope.() -> Unit = { Text("サーバーに登録し直す") }
    val clearPasscodesLabel: @Composable RowScope.() -> Unit = { Text("覚えたパスコードを消す") }
}
