package com.brirofen.elcremote

import androidx.compose.ui.graphics.vector.ImageVector

/** A child entry of a radial menu item: its key, title and icon. */
data class MenuChild(val key: String, val title: String, val icon: ImageVector)
