/*
 * Zero-argument callback that forwards each invocation to the model's dismissDelete.
 */
package org.fenvirex.communicator

internal class DismissDelete(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissDelete()
}
