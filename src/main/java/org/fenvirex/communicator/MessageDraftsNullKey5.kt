package org.fenvirex.communicator

/**
 * Gives null for every element, so no key is supplied.
 */
internal object MessageDraftsNullKey5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
