package org.fenvirex.communicator

/**
 * Makes the same cancelConfirm call as CancelConfirmAction.
 */
internal class CancelConfirmSheetAction(private val receiver: MmsViewModel) : () -> Unit {
    override fun invoke() = receiver.cancelConfirm()
}
