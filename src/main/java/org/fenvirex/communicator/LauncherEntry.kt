/*
 * Closed set of targets: two fixed entries and a conversation picked by id.
 */
package org.fenvirex.communicator

sealed interface LauncherEntry {
    data object Inbox : LauncherEntry
    data object NewMessage : LauncherEntry
    data class Conversation(val id: String) : LauncherEntry
}
