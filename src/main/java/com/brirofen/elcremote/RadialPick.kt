package com.brirofen.elcremote

/** A radial-menu selection: which parent and which (optional) child is picked; -1 means none. */
data class RadialPick(val parent: Int = -1, val child: Int = -1)
