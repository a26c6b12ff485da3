package com.brirofen.elcremote

/** Key definition: a label and its code. */
data class KeyDef(val label: String, val code: String)
