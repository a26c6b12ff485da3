package com.brirofen.elcremote

/** リモートからのモニタ。 */
data class Monitor(val id: Int, val name: String, val w: Int, val h: Int, val primary: Boolean)
