/*
 * Renders the contact at index i as a destination row; tapping the row runs a SelectContactAction
 * built from that contact, the record and the model.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContactItemsContent(
    private val items: List<Any?>,
    private val row: MmsRecord,
    private val model: MmsViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at i is not a PhoneContact.
        val contact = items[i] as PhoneContact
        // Rebuilt only when row, model or contact changes.
        val applyContact = remember(row, model, contact) {
            SelectContactAction(row, model, contact)
        }
        DestinationRow(contact.name, contact.displayNumber, true, applyContact, contact.number)
    }
}
