/*
 * Zero-argument callback that forwards each invocation to the model's dismissExternalDraft.
 */
package org.fenvirex.communicator

internal class DismissExternalDraft(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissExternalDraft()
}
