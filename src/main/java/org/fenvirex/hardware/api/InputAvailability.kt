/*
 * Per-device flags; capabilitiesFrom ignores those with virtual set.
 */
package org.fenvirex.hardware.api

internal data class InputAvailability(
    val virtual: Boolean,
    val alphabeticKeyboard: Boolean,
    val scrollAxis: Boolean,
)
