/*
 * Zero-argument callable that forwards each call to the model's pinSelected.
 */
package org.fenvirex.communicator

private class ConversationPinSelected(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.pinSelected()
}
