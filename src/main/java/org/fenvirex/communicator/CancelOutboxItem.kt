/*
 * Callback bound to one outbox item; invoking it cancels that item by its id.
 */
package org.fenvirex.communicator

internal class CancelOutboxItem(
    private val model: SmsViewModel,
    private val item: SmsOutboxItem,
) : () -> Unit {
    override fun invoke() = model.cancel(item.id)
}
