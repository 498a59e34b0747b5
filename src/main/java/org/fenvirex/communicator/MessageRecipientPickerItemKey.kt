/*
 * Key function that gives every choice a null key.
 */
package org.fenvirex.communicator

internal object MessageRecipientPickerItemKey : (RecipientChoice) -> Nothing? {
    override fun invoke(choice: RecipientChoice): Nothing? = null
}
