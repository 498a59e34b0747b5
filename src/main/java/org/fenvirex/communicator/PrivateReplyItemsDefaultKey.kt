package org.fenvirex.communicator

/**
 * Returns null for any argument, so no per-item value is supplied.
 */
internal object PrivateReplyItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
