/*
 * Adapts a per-reply content-type function into an index lookup over a fixed reply list.
 */
package org.fenvirex.communicator

internal class PrivateReplyItemsContentType(private val contentType: (PrivateReply) -> Any?, private val items: List<PrivateReply>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
