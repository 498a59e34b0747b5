/*
 * Holds keys and a problem flag, defaulting to no keys and no problem.
 */
package org.fenvirex.communicator

data class InboxArrivalStatus(
    val keys: Set<String> = emptySet(),
    val problem: Boolean = false,
)
