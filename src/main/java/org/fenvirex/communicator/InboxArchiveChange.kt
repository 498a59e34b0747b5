/*
 * Pairs the full key-to-InboxChoice map with the set of keys whose choice changed.
 */
package org.fenvirex.communicator

data class InboxArchiveChange(
    val choices: Map<String, InboxChoice>,
    val changed: Set<String>,
)
