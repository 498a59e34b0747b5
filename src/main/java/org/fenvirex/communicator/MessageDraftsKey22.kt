package org.fenvirex.communicator

/**
 * Looks up the key of the element at this index.
 */
internal class MessageDraftsKey22(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
