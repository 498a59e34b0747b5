package org.fenvirex.communicator

/**
 * Resolves the content type for the element at the given index.
 */
internal class MessageDraftsContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
