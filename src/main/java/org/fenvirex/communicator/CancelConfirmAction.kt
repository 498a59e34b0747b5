/*
 * Wraps the view model's cancelConfirm call as a no-argument function object.
 */
package org.fenvirex.communicator

internal class CancelConfirmAction(private val receiver: MmsViewModel) : () -> Unit {
    override fun invoke() = receiver.cancelConfirm()
}
