/*
 * Adapts a per-item content-type function to index-based lookup over the outbox list.
 */
package org.fenvirex.communicator

internal class SmsOutboxContentTypeIndex(
    private val contentType: (SmsOutboxItem) -> Any?,
    private val items: List<SmsOutboxItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
