/*
 * Holds owner keys, a map of seen key sets and unread keys, all empty by default.
 */
package org.fenvirex.communicator

data class InboxArrivalSnapshot(
    val owners: Set<String> = emptySet(),
    val seen: Map<String, Set<String>> = emptyMap(),
    val unread: Set<String> = emptySet(),
)
