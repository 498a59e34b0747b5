/*
 * Identifies the incoming message a reply answers and decides from a VeilidState whether the reply
 * may still go: the owner must be the current identity, and the group or contact must still accept
 * it.
 */
package org.fenvirex.communicator

data class PrivateMessageTarget(
    val owner: String,
    val contact: Int,
    val identity: String,
    val event: String,
    val group: String? = null,
) {
    /**
     * A set group gives a group route; otherwise contact and identity form a private one.
     */
    internal fun route(): InboxRoute =
        group?.let { InboxRoute.Group(owner, it) }
            ?: InboxRoute.Private(owner, contact, identity)

    fun isCurrent(state: VeilidState): Boolean {
        state.identity?.takeIf { it == owner } ?: return false
        if (group != null) {
            return state.groups.any { candidate ->
                candidate.id == group &&
                    candidate.joined &&
                    !candidate.frozen &&
                    candidate.canReply &&
                    candidate.messages.any {
                        // Both branches apply the same message test: incoming and not deleted,
                        // expired or synchronized.
                        it.id == event && it.direction == "incoming" &&
                            !it.deleted && !it.expired && !it.synchronized
                    }
            }
        }
        return state.contacts.any { contact ->
            contact.id == this.contact &&
                contact.identity == identity &&
                contact.verified &&
                contact.messages.any {
                    it.id == event && it.direction == "incoming" &&
                        !it.deleted && !it.expired && !it.synchronized
                }
        }
    }
}
