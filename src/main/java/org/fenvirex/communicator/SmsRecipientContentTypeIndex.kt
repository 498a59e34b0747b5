/*
 * Maps a list index to the content type of the recent recipient address there.
 */
package org.fenvirex.communicator

internal class SmsRecipientContentTypeIndex(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
