package org.fenvirex.communicator

/**
 * Turns an index into the content type of the element there.
 */
internal class MessageDraftsContentType19(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
