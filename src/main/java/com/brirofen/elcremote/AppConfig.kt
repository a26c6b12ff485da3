package com.brirofen.elcremote

/**
 * `linkedMapOf` keeps insertion order, so iteration runs speed, balanced, quality.
 */
val presets = linkedMapOf(
    "speed" to Quality(30, 0.5, 40, 2500),
    "balanced" to Quality(15, 0.75, 60, 4000),
    "quality" to Quality(10, 1.0, 85, 8000),
)

val presetLabels = mapOf("speed" to "速度優先", "balanced" to "バランス", "quality" to "画質優先")

/** "123456789" → "123 456 789"; other lengths are returned unchanged. */
fun formattedId(id: String): String =
    if (id.length == 9) "${id.substring(0, 3)} ${id.substring(3, 6)} ${id.substring(6)}" else id

/** Keep only the digit characters. */
fun digitsOnly(s: String): String = s.filter { it.isDigit() }
