/*
 * Callback bound to one outbox item; invoking it passes the whole item to askRetry.
 */
package org.fenvirex.communicator

internal class RetryOutboxItem(
    private val model: SmsViewModel,
    private val item: SmsOutboxItem,
) : () -> Unit {
    override fun invoke() = model.askRetry(item)
}
