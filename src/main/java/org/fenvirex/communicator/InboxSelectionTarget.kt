package org.fenvirex.communicator

/**
 * Links a row key to its route together with a choice string.
 */
internal data class InboxSelectionTarget(
    val row: String,
    val route: InboxRoute,
    val choice: String,
)
