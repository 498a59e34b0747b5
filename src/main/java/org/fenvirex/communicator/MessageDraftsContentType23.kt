package org.fenvirex.communicator

/**
 * Looks up the content type of the element at this index.
 */
internal class MessageDraftsContentType23(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
