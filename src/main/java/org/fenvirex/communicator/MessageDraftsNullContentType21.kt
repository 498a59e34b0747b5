package org.fenvirex.communicator

/**
 * Returns null for any element, whatever its type.
 */
internal object MessageDraftsNullKey21 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
