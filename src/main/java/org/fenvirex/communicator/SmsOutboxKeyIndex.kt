/*
 * Adapts a per-item key function to index-based lookup over the outbox list.
 */
package org.fenvirex.communicator

internal class SmsOutboxKeyIndex(
    private val key: (SmsOutboxItem) -> Any,
    private val items: List<SmsOutboxItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
