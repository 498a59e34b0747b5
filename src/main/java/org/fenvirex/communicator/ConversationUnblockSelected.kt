/*
 * Zero-argument callable that forwards each call to the model's unblockSelected.
 */
package org.fenvirex.communicator

private class ConversationUnblockSelected(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.unblockSelected()
}
