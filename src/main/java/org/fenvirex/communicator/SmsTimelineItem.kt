/*
 * Pairs a key and timestamp with an optional message or queued outbox item.
 */
package org.fenvirex.communicator

internal data class SmsTimelineItem(
    val key: String,
    val timestamp: Long,
    val message: SmsMessage? = null,
    val queued: SmsOutboxItem? = null
)
