/*
 * Zero-argument callback that forwards each invocation to the model's confirmRetry.
 */
package org.fenvirex.communicator

internal class ConfirmRetry(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.confirmRetry()
}
