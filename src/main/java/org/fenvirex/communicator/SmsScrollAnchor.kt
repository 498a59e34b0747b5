/*
 * Holds a scroll position as an index and offset that change only through move, which clamps both
 * values and reports whether anything changed.
 */
package org.fenvirex.communicator


class SmsScrollAnchor(
    index: Int = 0,
    offset: Int = 0,
) {
    var index: Int = index
        private set
    var offset: Int = offset
        private set

    // Clamps the position and stores it; returns whether it changed.
    fun move(index: Int, offset: Int): Boolean {
        val nextIndex = index.coerceIn(0, 10_000)
        val nextOffset = offset.coerceIn(0, 100_000)
        // An unchanged clamped position returns false, so move(-5, 0) from (0, 0) does nothing.
        if (this.index == nextIndex && this.offset == nextOffset) return false
        this.index = nextIndex
        this.offset = nextOffset
        return true
    }
}
