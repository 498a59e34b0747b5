package org.fenvirex.communicator

/**
 * A send under review. [token] becomes the queue id; [confirmedDueAt] is set once the user
 * confirms, after which the review waits out its undo window in the outbox.
 */
data class SmsReview(
    val token: String,
    val address: String,
    val body: String,
    val subscriptionId: Int,
    val subscriptionLabel: String,
    val scheduledAt: Long?,
    val undoSeconds: Int,
    val parts: Int,
    val confirmedDueAt: Long? = null,
)
