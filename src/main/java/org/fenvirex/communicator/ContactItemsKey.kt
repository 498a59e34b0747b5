/*
 * Turns a list index into a key by applying the given key function to items[i].
 */
package org.fenvirex.communicator

class ContactItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
