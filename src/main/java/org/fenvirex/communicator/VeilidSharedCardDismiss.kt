/*
 * Wraps a bound reference to a VeilidViewModel's dismissCard so it can be passed as a no-argument
 * callback.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

internal class VeilidSharedCardDismiss(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    VeilidViewModel::class.java,
    "dismissCard",
    "dismissCard()V",
    0
), Function0<Any?> {
    /**
     * The stored receiver must be a VeilidViewModel, or this cast throws.
     */
    override fun invoke() {
        (receiver as VeilidViewModel).dismissCard()
    }
}
