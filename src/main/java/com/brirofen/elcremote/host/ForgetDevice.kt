package com.brirofen.elcremote.host

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirofen.elcremote.Api

/** Forgetting this device tries to deregister it from the server, stops hosting,
 *  and clears the local identity regardless of the server result. */
internal suspend fun forgetDevice(id: String, tok: String, ctx: Context,
                                 version: MutableState<Int>, forgetMsg: MutableState<String>) {
    val removed = Api.deleteDevice(id, tok)
    HostService.stop(ctx)
    // Runs whether or not the server delete succeeded; the message below reports which case
    // happened.
    HostConfig.forgetIdentity()
    version.value++
    forgetMsg.value = if (removed) "登録を消しました。" else "サーバーの登録は消せませんでしたが、この端末の身元は消しました。"
}
