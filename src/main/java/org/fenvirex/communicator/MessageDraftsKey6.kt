package org.fenvirex.communicator

/**
 * Resolves the key for the element at the given index.
 */
internal class MessageDraftsKey6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
