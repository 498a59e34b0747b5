/*
 * Immutable value holding one outbox message's address, schedule, state and sent and delivered
 * part counts. Equality compares every field.
 */
package org.fenvirex.communicator

data class SmsOutboxItem(
    val id: String,
    val address: String,
    val body: String,
    val subscriptionId: Int,
    val dueAtMillis: Long,
    val state: SmsOutboxState,
    val providerId: Long?,
    val partCount: Int,
    val sentParts: Int,
    val deliveredParts: Int,
    val detail: String,
    val createdAtMillis: Long
)
