/*
 * Tells what an inbox row opens, as one of four variants: private contact, group, SMS draft by
 * address, or SMS thread.
 */
package org.fenvirex.communicator

internal sealed interface InboxRoute {
    data class Private(
        val owner: String,
        val contact: Int,
        val identity: String,
    ) : InboxRoute

    data class Group(
        val owner: String,
        val group: String,
    ) : InboxRoute

    data class SmsDraft(val address: String) : InboxRoute

    data class Sms(val thread: Long) : InboxRoute
}
