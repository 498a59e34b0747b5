/*
 * Wraps a bound reference to a VeilidViewModel's name method so it can be passed as a one-argument
 * String callback.
 */
package org.fenvirex.communicator

import kotlin.jvm.internal.FunctionReferenceImpl

internal class VeilidAccountSetupName(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    VeilidViewModel::class.java,
    "name",
    "name(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    /**
     * Passes the string straight through; a non-VeilidViewModel receiver makes the cast throw.
     */
    override fun invoke(p0: String) {
        (receiver as VeilidViewModel).name(p0)
    }
}
