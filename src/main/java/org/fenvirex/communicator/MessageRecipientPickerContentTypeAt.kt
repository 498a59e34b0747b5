/*
 * Maps a lazy-list row index to the content type of the choice at that index.
 */
package org.fenvirex.communicator

internal class MessageRecipientPickerContentTypeAt(
    private val contentType: (RecipientChoice) -> String?,
    private val items: List<RecipientChoice>,
) : (Int) -> Any? {
    override fun invoke(rowIndex: Int): Any? =
        contentType(items[rowIndex])
}
