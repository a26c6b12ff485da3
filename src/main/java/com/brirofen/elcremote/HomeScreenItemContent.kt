/*
 * Builds one lazy-list item from two full-width cards separated by a 10 dp gap: a status card and
 * the connect card. Its constructor takes the state for both cards and splits it. The status, host
 * and enrollment values go to HomeScreenCardContent, and the focus, connect callback and ID field
 * states go to HomeScreenConnectContent. Scope and ctx go to both. Fresh content objects are
 * constructed on every composition of this item.
 */
package com.brirofen.elcremote

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.brirofen.elcremote.host.Eula

import kotlinx.coroutines.CoroutineScope

class HomeScreenItemContent(private val running: State<Boolean>, private val ctx: Context, private val projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, private val scope: CoroutineScope, private val hostVersion: MutableState<Int>, private val watchers: State<List<String>>, private val injectorOn: MutableState<Boolean>, private val needEula: State<Eula.Doc?>, private val enrolling: State<Boolean>, private val enrollMsg: State<String>, private val online: State<Boolean>, private val focus: FocusManager, private val onConnect: (RemoteSession) -> Unit, private val id: MutableState<String>, private val msg: MutableState<String>, private val busy: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // ステータスカード
        Card(Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()) {
            // The Card's ColumnScope is passed explicitly as this@Card, because inside with the
            // receiver this is the content object.
            with(
                HomeScreenCardContent(
                    running,
                    ctx,
                    projectionLauncher,
                    scope,
                    hostVersion,
                    watchers,
                    injectorOn,
                    needEula,
                    enrolling,
                    enrollMsg,
                    online
                )
            ) { invoke(this@Card) }
        }
        Spacer(Modifier.height(10.dp))
        // 接続カード
        Card(Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()) {
            // HomeScreenConnectContent.invoke is a ColumnScope extension, so here it picks up the
            // Card's content scope as its implicit receiver.
            with(
                HomeScreenConnectContent(
                    focus,
                    scope,
                    onConnect,
                    ctx,
                    id,
                    msg,
                    busy
                )
            ) { invoke() }
        }
    }
}
