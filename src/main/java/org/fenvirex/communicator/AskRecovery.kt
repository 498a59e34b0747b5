/*
 * Zero-argument callback that forwards each invocation to the model's askRecovery.
 */
package org.fenvirex.communicator

internal class AskRecovery(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.askRecovery()
}
