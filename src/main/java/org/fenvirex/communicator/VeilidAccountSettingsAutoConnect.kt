/*
 * Wraps a bound reference to a VeilidViewModel's setAutoConnect so it can be passed as a
 * one-argument Boolean callback.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

internal class VeilidAccountSettingsAutoConnect(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    VeilidViewModel::class.java,
    "setAutoConnect",
    "setAutoConnect(Z)V",
    0
), Function1<Boolean, Any?> {
    /**
     * Forwards the flag unchanged; the stored receiver must be a VeilidViewModel or the cast
     * throws.
     */
    override fun invoke(p0: Boolean) {
        (receiver as VeilidViewModel).setAutoConnect(p0)
    }
}
