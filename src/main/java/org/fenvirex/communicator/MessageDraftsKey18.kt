package org.fenvirex.communicator

/**
 * Turns an index into the key of the element there.
 */
internal class MessageDraftsKey18(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
