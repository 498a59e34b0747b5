/*
 * Key function that ignores its argument and returns null for every value.
 */
package org.fenvirex.communicator

private object InboxNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
