/*
 * Zero-argument callable that forwards each call to the model's removeComposerAttachment.
 */
package org.fenvirex.communicator

internal class ConversationRemoveAttachment(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.removeComposerAttachment()
}
