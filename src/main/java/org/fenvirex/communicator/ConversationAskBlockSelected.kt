/*
 * Zero-argument callable that forwards each call to the model's askBlockSelected.
 */
package org.fenvirex.communicator

private class ConversationAskBlockSelected(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.askBlockSelected()
}
