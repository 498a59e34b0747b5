package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to VeilidViewModel.dismissLocalProfileConfirmation.
internal class DismissLocalProfileConfirmationFunction(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, VeilidViewModel::class.java, "dismissLocalProfileConfirmation", "dismissLocalProfileConfirmation()V", 0), Function0<Any?> {
    /**
     * Reference equality compares owner, name, signature and receiver, so keep these arguments
     * matching this call.
     */
    override fun invoke() {
        (receiver as VeilidViewModel).dismissLocalProfileConfirmation()
    }
}
