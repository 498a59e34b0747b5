/*
 * Declares the capability source and the reduction from per-device flags to capabilities: a
 * feature is SUPPORTED only if some non-virtual device has it.
 */
package org.fenvirex.hardware.api

interface CommunicatorHardware {
    fun capabilities(): DeviceCapabilities

    fun observeCapabilities(changed: (DeviceCapabilities) -> Unit): AutoCloseable
}

internal fun capabilitiesFrom(inputs: List<InputAvailability>?): DeviceCapabilities {
    // null means the device list could not be read, which gives UNKNOWN, while an empty list gives
    // UNSUPPORTED.
    if (inputs == null) return DeviceCapabilities()
    return DeviceCapabilities(
        alphabeticKeyboard = if (inputs.any { !it.virtual && it.alphabeticKeyboard }) {
            Support.SUPPORTED
        } else {
            Support.UNSUPPORTED
        },
        scrollAxes = if (inputs.any { !it.virtual && it.scrollAxis }) {
            Support.SUPPORTED
        } else {
            Support.UNSUPPORTED
        },
    )
}
