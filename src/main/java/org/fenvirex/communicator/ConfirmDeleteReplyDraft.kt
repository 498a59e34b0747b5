/*
 * Zero-argument callback that forwards each invocation to the model's confirmDeleteReplyDraft.
 */
package org.fenvirex.communicator

internal class ConfirmDeleteReplyDraft(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.confirmDeleteReplyDraft()
}
