package org.fenvirex.communicator

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The unread-set key of a private or group conversation; SMS routes have none. */
internal fun localUnreadKey(route: InboxRoute): String? = when (route) {
    is InboxRoute.Private -> "private:${route.owner}:${route.contact}:${route.identity}"
    is InboxRoute.Group -> "group:${route.owner}:${route.group}"
    else -> null
}

/** An incoming message that is not read, deleted, expired or a copy synchronized from another device. */
internal fun isLocalUnreadArrival(message: VeilidMessage): Boolean =
    message.direction == "incoming" && !message.read && !message.deleted && !message.expired && !message.synchronized

/**
 * Follows each published Veilid state: messages not seen before for the active identity are
 * arrivals, which mark their conversation unread and are handed to the private notifications.
 * The first state seen for an identity only records what is already there.
 */
internal class InboxArrivals(
    private val application: Context,
    private val notifications: PrivateMessageNotifications = PrivateMessageNotifications(application),
) {
    private var snapshot = InboxArrivalSnapshot()
    private var latest: VeilidState? = null
    private var visible: String? = null
    private val current = MutableStateFlow(InboxArrivalStatus())
    val status: StateFlow<InboxArrivalStatus> = current

    @Synchronized
    fun observe(state: VeilidState) {
        latest = state
        val owner = state.identity
        if (owner.isEmpty()) return
        val known = snapshot.seen[owner]
        val seen = mutableSetOf<String>()
        val unread = snapshot.unread.toMutableSet()
        val arrivals = mutableListOf<PrivateMessageTarget>()
        fun track(target: PrivateMessageTarget, message: VeilidMessage) {
            val conversation = localUnreadKey(target.route()) ?: return
            val key = "$conversation:${message.id}"
            seen += key
            if (known != null && key !in known && isLocalUnreadArrival(message) && conversation != visible) {
                unread += conversation
                arrivals += target
            }
        }
        state.contacts.forEach { contact ->
            contact.messages.forEach { track(PrivateMessageTarget(owner, contact.id, contact.identity, it.id), it) }
        }
        state.groups.forEach { group ->
            group.messages.forEach { track(PrivateMessageTarget(owner, 0, "", it.id, group.id), it) }
        }
        snapshot = snapshot.copy(owners = snapshot.owners + owner, seen = snapshot.seen + (owner to seen), unread = unread)
        publish(arrivals)
    }

    /** The conversation now on screen (null for none): it is read, and its alerts are withdrawn. */
    @Synchronized
    fun show(route: InboxRoute?) {
        visible = route?.let(::localUnreadKey)
        visible?.let { snapshot = snapshot.copy(unread = snapshot.unread - it) }
        publish(emptyList())
    }

    private fun publish(arrivals: List<PrivateMessageTarget>) {
        val problem = runCatching {
            notifications.reconcile(latest, snapshot.unread, visible, arrivals)
        }.isFailure || notifications.needsRetry
        current.value = InboxArrivalStatus(snapshot.unread, problem)
    }

    companion object {
        @Volatile
        private var instance: InboxArrivals? = null

        /** One tracker per application. */
        fun shared(context: Context): InboxArrivals = synchronized(this) {
            val application = context.applicationContext
            instance?.takeIf { it.application === application } ?: InboxArrivals(application).also { instance = it }
        }
    }
}
