/*
 * Maps a lazy-list row index to the key that the key function gives for that choice.
 */
package org.fenvirex.communicator

internal class MessageRecipientPickerItemKeyAt(
    private val key: (RecipientChoice) -> Nothing?,
    private val items: List<RecipientChoice>,
) : (Int) -> Any? {
    override fun invoke(rowIndex: Int): Any? =
        key(items[rowIndex])
}
