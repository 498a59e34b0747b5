/*
 * Adapts native code dismissal into a plain function that takes a code id.
 */
package org.fenvirex.communicator

internal class DismissCodeReference : (Long) -> Unit {
    override fun invoke(codeId: Long) {
        VeilidNative.dismissCode(codeId)
    }
}
