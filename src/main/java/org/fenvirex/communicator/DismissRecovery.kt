/*
 * Zero-argument callback that forwards each invocation to the model's dismissRecovery.
 */
package org.fenvirex.communicator

internal class DismissRecovery(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissRecovery()
}
