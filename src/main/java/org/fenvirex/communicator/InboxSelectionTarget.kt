package org.fenvirex.communicator

/**
 * Links a row key to its route together with a choice string.
 */
internal data class InboxSelectionTarget(
    val row: String,
    val route: InboxRoute,
    val choice: String,
)

/**
 * A row, an SMS draft ("sms-draft:") too, is selected, pinned and archived by its key while its route is current.
 */
internal fun InboxRow.selectionTarget(): InboxSelectionTarget? = InboxSelectionTarget(key, route, key)
