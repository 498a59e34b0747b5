/*
 * Turns a list index into a content type by applying the given function to items[i].
 */
package org.fenvirex.communicator

class MessageItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
