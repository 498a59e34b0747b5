/*
 * Key function that returns null for any item it is given.
 */
package org.fenvirex.communicator

object MessageItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
