/*
 * Vendor feature support; each defaults to UNKNOWN, and AndroidHardware never sets these.
 */
package org.fenvirex.hardware.api

data class OemCapabilities(
    val touchKeyboardScroll: Support = Support.UNKNOWN,
    val signalLed: Support = Support.UNKNOWN,
    val messageHub: Support = Support.UNKNOWN,
    val programmableKeys: Support = Support.UNKNOWN,
)
