package org.fenvirex.communicator

data class SmsAccessState(
    val roleHeld: Boolean,
    val canRead: Boolean,
    val canSend: Boolean,
    val canReceive: Boolean,
    val hasTelephony: Boolean,
    val subscriptions: List<SmsSubscription>,
    val notificationsAllowed: Boolean = true,
    val defaultSmsSubscriptionId: Int? = null,
) {
    /** The role and the permissions that queueing and sending carrier SMS need. */
    val canWrite: Boolean
        get() = roleHeld && canRead && canSend && canReceive

    /**
     * Recomputed on every read from the subscriptions list.
     */
    val defaultSmsSubscription: SmsSubscription?
        get() {
            // Negative ids and Int.MAX_VALUE are treated as "no default"
            val selectedId = defaultSmsSubscriptionId
                ?.takeIf { it >= 0 && it != Int.MAX_VALUE }
                ?: return null
            // An ambiguous match (more than one subscription with the id) yields null
            return subscriptions.singleOrNull { it.id == selectedId }
        }

    /**
     * True only when a default resolves and both its id and label match; an out-of-range or
     * duplicated default id gives false.
     */
    fun matchesDefaultSubscription(id: Int, label: String): Boolean {
        val defaultSubscription = defaultSmsSubscription ?: return false
        return defaultSubscription.id == id &&
            defaultSubscription.label == label
    }
}
