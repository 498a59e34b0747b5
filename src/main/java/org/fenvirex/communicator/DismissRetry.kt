/*
 * Zero-argument callback that forwards each invocation to the model's dismissRetry.
 */
package org.fenvirex.communicator

internal class DismissRetry(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissRetry()
}
