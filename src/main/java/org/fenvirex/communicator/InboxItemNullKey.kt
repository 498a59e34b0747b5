/*
 * Key function that ignores its argument and returns null for every input.
 */
package org.fenvirex.communicator

private object InboxItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
