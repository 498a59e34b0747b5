/*
 * Gives every timeline item a null content type, whatever the item is.
 */
package org.fenvirex.communicator

internal object SmsTimelineNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
