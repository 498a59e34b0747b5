/*
 * Turns a per-reply key function into an index-to-key lookup over the given list.
 */
package org.fenvirex.communicator

internal class PrivateReplyItemsKey(private val key: (PrivateReply) -> Any, private val items: List<PrivateReply>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
