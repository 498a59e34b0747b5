/*
 * Reads the platform input manager's device list and reduces it to keyboard and scroll-axis
 * support. If that read throws, all capabilities fall back to UNKNOWN. observeCapabilities reports
 * once straight away, then again on every device add, remove or change delivered on the main
 * looper, until the returned handle is closed.
 */
package org.fenvirex.hardware.api

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidHardware(context: Context) : CommunicatorHardware {
    private val manager = context.applicationContext.getSystemService(InputManager::class.java)

    override fun capabilities(): DeviceCapabilities = try {
        // A missing input manager leaves inputs null, which capabilitiesFrom turns into
        // all-UNKNOWN. Devices that vanish between listing and lookup are dropped by mapNotNull.
        val inputs = manager?.inputDeviceIds?.toList()?.mapNotNull { id ->
            manager?.getInputDevice(id)?.let { device ->
                InputAvailability(
                    virtual = device.isVirtual,
                    alphabeticKeyboard = device.supportsSource(InputDevice.SOURCE_KEYBOARD) &&
                        device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC,
                    scrollAxis = device.motionRanges.any { range ->
                        range.axis == MotionEvent.AXIS_HSCROLL ||
                            range.axis == MotionEvent.AXIS_VSCROLL ||
                            range.axis == MotionEvent.AXIS_SCROLL
                    },
                )
            }
        }
        capabilitiesFrom(inputs)
    } catch (e: RuntimeException) {
        DeviceCapabilities()
    }

    override fun observeCapabilities(changed: (DeviceCapabilities) -> Unit): AutoCloseable {
        // Listener events already queued on the main handler can still run after close. This flag
        // stops them from reaching changed.
        val open = AtomicBoolean(true)
        fun update() {
            if (open.get()) changed(capabilities())
        }

        val listener = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) = update()
            override fun onInputDeviceRemoved(deviceId: Int) = update()
            override fun onInputDeviceChanged(deviceId: Int) = update()
        }
        changed(capabilities())
        try {
            manager?.registerInputDeviceListener(listener, Handler(Looper.getMainLooper()))
        } catch (e: RuntimeException) {
            // The initial snapshot has already been sent, so a failed registration leaves the
            // caller's latest value as all-UNKNOWN.
            changed(DeviceCapabilities())
        }
        return AutoCloseable {
            // getAndSet makes close idempotent: only the first call unregisters, and any error
            // from unregistering is swallowed.
            if (open.getAndSet(false)) runCatching { manager?.unregisterInputDeviceListener(listener) }
        }
    }
}
