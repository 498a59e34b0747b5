package org.fenvirex.communicator

import android.app.Activity
import java.util.UUID

/**
 * One outgoing row of the SMS ledger. [sent] and [delivery] hold one code per part once the row
 * is prepared; [detail] is the status text shown in the outbox.
 */
data class SmsQueued(
    val id: String,
    val address: String,
    val body: String,
    val subscriptionId: Int,
    val dueAtMillis: Long,
    val createdAtMillis: Long,
    val state: SmsOutboxState = SmsOutboxState.QUEUED,
    val providerId: Long? = null,
    val token: String = UUID.randomUUID().toString(),
    val session: String = "",
    val handoffAt: Long = 0L,
    val sent: List<Int?> = emptyList(),
    val delivery: List<Int?> = emptyList(),
    val detail: String = "",
) {
    val item: SmsOutboxItem
        get() = SmsOutboxItem(
            id = id,
            address = address,
            body = body,
            subscriptionId = subscriptionId,
            dueAtMillis = dueAtMillis,
            state = state,
            providerId = providerId,
            partCount = sent.size,
            sentParts = sent.count { it == Activity.RESULT_OK },
            deliveredParts = delivery.count { it == 0 || it == 131072 },
            detail = detail,
            createdAtMillis = createdAtMillis,
        )
}
