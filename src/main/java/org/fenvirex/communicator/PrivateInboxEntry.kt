/*
 * Wraps a contact or a group: key prefixes the id with its kind, and timestamp is the last
 * message's time, or 0 without messages.
 */
package org.fenvirex.communicator

private data class PrivateInboxEntry(val contact: VeilidContact? = null, val group: VeilidGroup? = null) {
    val key: String get() = contact?.let { "contact:${it.id}" } ?: "group:${group!!.id}"
    val timestamp: Long get() = contact?.messages?.lastOrNull()?.timestamp ?: group?.messages?.lastOrNull()?.timestamp ?: 0
}
