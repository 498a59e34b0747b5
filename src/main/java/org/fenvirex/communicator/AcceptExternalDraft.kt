/*
 * Zero-argument callback that forwards each invocation to the model's acceptExternalDraft.
 */
package org.fenvirex.communicator

internal class AcceptExternalDraft(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.acceptExternalDraft()
}
