/*
 * Returns the key function's result for the item at a given index.
 */
package org.fenvirex.communicator

internal class SmsReplyDraftsKeyProvider(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
