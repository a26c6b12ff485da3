package com.brirofen.elcremote

/**
 * 接続相手。名前と ID を持ちます。
 */
data class Peer(
    val name: String,
    val id: String,
    val since: Long,
    val isSelf: Boolean
) {
    /** 表示名。名前が空なら ID。 */
    val display: String
        get() = if (name.isEmpty()) id else name
}
