/*
 * Maps a list index to its item, then returns that item's content type.
 */
package org.fenvirex.communicator

internal class InboxContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
