/*
 * Holds which action categories are allowed, read from JSON with missing fields counting as
 * allowed.
 */
package com.brirofen.elcremote

import org.json.JSONObject

/**
 * 許可されたアクション。
 * 指定がない項目は true です。
 */
data class Perm(val input: Boolean = true, val clip: Boolean = true, val files: Boolean = true) {
    val isFull: Boolean get() = input && clip && files

    /**
     * 許可されていないカテゴリのラベルを「 / 」で連結したもの
     * （例：「操作 / クリップボード」）。すべてのカテゴリが許可される場合は空の文字列。
     */
    val deniedLabel: String
        get() = buildList {
            if (!input) add("操作")
            if (!clip) add("クリップボード")
            if (!files) add("ファイル")
        }.joinToString(" / ")

    companion object {
        // An absent field defaults to true, so an empty object gives a full Perm.
        fun from(o: JSONObject): Perm = Perm(o.optBoolean("input", true), o.optBoolean("clip", true), o.optBoolean("files", true))
    }
}
