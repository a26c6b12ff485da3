package com.brirofen.elcremote

import androidx.compose.ui.graphics.vector.ImageVector

// ── Radial menu model ──────────────────────────────────────────────────────────
// One entry of the radial menu; entries with children open a sub-arc around their wedge.

data class RadialItem(
    val label: String,
    val icon: ImageVector,
    val on: Boolean = false,
    val children: List<RadialItem> = emptyList(),
    val action: () -> Unit = {},
    val key: String = ""
)
