/*
 * Pad size choices pairing a stored key and label with a scale factor.
 */
package com.brirofen.elcremote

/** パッドの大きさと拡大倍率。 */
enum class PadSize(val key: String, val label: String, val scale: Float) {
    SMALL("small", "小", 0.8f),
    MEDIUM("medium", "中", 1.0f),
    LARGE("large", "大", 1.3f);

    companion object {
        /**
         * A null or unknown key falls back to MEDIUM.
         */
        fun of(key: String?): PadSize = entries.firstOrNull { it.key == key } ?: MEDIUM
    }
}
