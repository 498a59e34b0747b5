package org.fenvirex.communicator

/**
 * Makes the same cancelConfirm call as CancelConfirmAction.
 */
private class CancelConfirmSheetAction(private val receiver: MmsViewModel) : () -> Unit {
    override fun invoke() = receiver.cancelConfirm()
}
