/*
 * Zero-argument callable that forwards each call to the model's archiveSelected.
 */
package org.fenvirex.communicator

private class ConversationArchiveSelected(val model: SampleInboxModel) : () -> Unit {
    override fun invoke() = model.archiveSelected()
}
