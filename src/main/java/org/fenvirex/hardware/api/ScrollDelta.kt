/*
 * Holds one scroll amount as separate horizontal and vertical components.
 */
package org.fenvirex.hardware.api

data class ScrollDelta(val horizontal: Float, val vertical: Float)
