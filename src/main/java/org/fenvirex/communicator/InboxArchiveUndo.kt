/*
 * Pairs a Long id with a set of string keys, compared by value.
 */
package org.fenvirex.communicator

data class InboxArchiveUndo(
    val id: Long,
    val keys: Set<String>,
)
