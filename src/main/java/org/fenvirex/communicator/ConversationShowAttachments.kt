/*
 * Zero-argument callable that forwards each call to the model's showAttachments.
 */
package org.fenvirex.communicator

internal class ConversationShowAttachments(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.showAttachments()
}
