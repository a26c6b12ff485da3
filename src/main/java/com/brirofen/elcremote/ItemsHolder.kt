/*
 * Holds a replaceable list of RadialItem entries, starting empty.
 */
package com.brirofen.elcremote

class ItemsHolder { var items: List<RadialItem> = emptyList() }
