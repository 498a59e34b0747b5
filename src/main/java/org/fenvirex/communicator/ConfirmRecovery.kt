/*
 * Zero-argument callback that forwards each invocation to the model's confirmRecovery.
 */
package org.fenvirex.communicator

internal class ConfirmRecovery(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.confirmRecovery()
}
