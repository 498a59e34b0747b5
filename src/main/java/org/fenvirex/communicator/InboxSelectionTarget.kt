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
 * A row can be selected, pinned and archived by its key; draft rows have no stored choice.
 */
internal fun InboxRow.selectionTarget(): InboxSelectionTarget? =
    if (route is InboxRoute.SmsDraft) null else InboxSelectionTarget(key, route, key)
