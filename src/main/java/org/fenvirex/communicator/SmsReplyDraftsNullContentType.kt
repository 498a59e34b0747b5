/*
 * Gives every item a null content type, whatever the item is.
 */
package org.fenvirex.communicator

internal object SmsReplyDraftsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
