package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to VeilidViewModel.dismissCancelPendingLink.
internal class DismissCancelPendingLinkFunction(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, VeilidViewModel::class.java, "dismissCancelPendingLink", "dismissCancelPendingLink()V", 0), Function0<Any?> {
    /**
     * A null receiver makes this cast throw NullPointerException rather than skipping the call.
     */
    override fun invoke() {
        (receiver as VeilidViewModel).dismissCancelPendingLink()
    }
}
