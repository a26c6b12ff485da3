/*
 * Holds mutable box size and scale values, with the box starting at zero and the scales at one.
 */
package com.brirofen.elcremote

class Geom {
    var boxW = 0f; var boxH = 0f; var fw = 1f; var fh = 1f; var base = 1f
}
