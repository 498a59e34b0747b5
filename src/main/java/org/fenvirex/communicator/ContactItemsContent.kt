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
        val item = items[i]
        // The cast throws ClassCastException unless every item is a PhoneContact.
        val contact = item as PhoneContact
        val label = contact.name
        val primary = contact.displayNumber
        // Keyed on row, model and contact, so the action is rebuilt only when one changes.
        val applyContact = remember(row, model, contact) {
            SelectContactAction(row, model, contact)
        }
        DestinationRow(label, primary, true, applyContact, contact.number)
    }
}
