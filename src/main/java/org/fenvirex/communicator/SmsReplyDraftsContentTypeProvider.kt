/*
 * Returns the content type function's result for the item at a given index.
 */
package org.fenvirex.communicator

internal class SmsReplyDraftsContentTypeProvider(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
