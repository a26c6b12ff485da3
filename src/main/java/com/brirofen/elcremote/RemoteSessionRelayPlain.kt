package com.brirofen.elcremote

import android.util.Log
import com.brirofen.elcremote.host.RelayClient
import org.json.JSONObject

/**
 * Plain-relay path: derives the relay key from the host's public key and the
 * nonce, closes the peer connection, asks the host for approval when allowed,
 * then answers the host challenge.
 *
 * @param hostPub the host's public key.
 */
internal fun RemoteSession.handleRelayPlain(client: RelayClient, hostPub: String?, m: JSONObject) {
    try {
        // A null hostPub throws here and ends in fail() below, like any derive or nonce error.
        client.derive(hostPub!!, m.getString("nonce"))
        relayActive = true
        // Close errors are swallowed so they cannot abort the relay setup.
        runCatching { pc?.close() }
        // Approval is requested only when the host allows it; the challenge is answered either
        // way.
        if (m.optBoolean("can_ask")) {
            canAsk.value = true
            waitingApproval.value = true
            client.sendPlain(
                JSONObject().put("t", "ask").put("pub", client.publicKeyB64).put("h264", true)
                    .put("vname", viewerDisplayName(ctx)).toString(),
            )
        }
        answerChallenge()
    } catch (e: Exception) {
        Log.e("RemoteSession", "relay key exchange failed", e)
        fail("リレーの認証に失敗しました: ${e.message}")
    }
}
