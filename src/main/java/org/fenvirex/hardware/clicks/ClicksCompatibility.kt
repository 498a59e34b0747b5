/*
 * Wraps another CommunicatorHardware and passes on its capabilities with oem replaced by a default
 * OemCapabilities.
 */
package org.fenvirex.hardware.clicks

import org.fenvirex.hardware.api.CommunicatorHardware
import org.fenvirex.hardware.api.DeviceCapabilities
import org.fenvirex.hardware.api.OemCapabilities

class ClicksCompatibility(private val android: CommunicatorHardware) : CommunicatorHardware {
    override fun capabilities(): DeviceCapabilities = android.capabilities().copy(oem = OemCapabilities())
    /**
     * Each observed change is rewritten the same way, and the wrapped object's handle is returned
     * unchanged.
     */
    override fun observeCapabilities(changed: (DeviceCapabilities) -> Unit): AutoCloseable =
        android.observeCapabilities { changed(it.copy(oem = OemCapabilities())) }
}
