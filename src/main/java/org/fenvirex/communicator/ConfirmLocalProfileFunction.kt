package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to VeilidViewModel.confirmLocalProfile.
internal class ConfirmLocalProfileFunction(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, VeilidViewModel::class.java, "confirmLocalProfile", "confirmLocalProfile()V", 0), Function0<Any?> {
    /**
     * The cast throws ClassCastException if the bound receiver is not a VeilidViewModel.
     */
    override fun invoke() {
        (receiver as VeilidViewModel).confirmLocalProfile()
    }
}
