/*
 * Capability snapshot, every field UNKNOWN unless set.
 */
package org.fenvirex.hardware.api

data class DeviceCapabilities(
    val alphabeticKeyboard: Support = Support.UNKNOWN,
    val scrollAxes: Support = Support.UNKNOWN,
    val oem: OemCapabilities = OemCapabilities(),
)
