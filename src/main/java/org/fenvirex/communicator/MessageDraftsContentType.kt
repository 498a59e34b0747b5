/*
 * Maps a list index to the content type of that list's item.
 */
package org.fenvirex.communicator

internal class MessageDraftsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
