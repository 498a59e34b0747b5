package org.fenvirex.communicator

/**
 * Gives null for every element, so all rows share one content type.
 */
internal object MessageDraftsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
