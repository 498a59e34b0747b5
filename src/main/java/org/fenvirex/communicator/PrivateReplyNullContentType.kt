package org.fenvirex.communicator

/**
 * Returns null for any argument, so all rows share one content type.
 */
internal object PrivateReplyNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
