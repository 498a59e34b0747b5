/*
 * Zero-argument callback that forwards each invocation to the model's dismissDeleteReplyDraft.
 */
package org.fenvirex.communicator

internal class DismissDeleteReplyDraft(private val model: SmsViewModel) : () -> Unit {
    override fun invoke() = model.dismissDeleteReplyDraft()
}
