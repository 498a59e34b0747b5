package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to VeilidViewModel.confirmCancelPendingLink.
internal class ConfirmCancelPendingLinkFunction(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, VeilidViewModel::class.java, "confirmCancelPendingLink", "confirmCancelPendingLink()V", 0), Function0<Any?> {
    /**
     * This takes no arguments, matching arity 0 above, and passes nothing through to the view
     * model.
     */
    override fun invoke() {
        (receiver as VeilidViewModel).confirmCancelPendingLink()
    }
}
