package org.fenvirex.communicator

/**
 * Record of a received SMS; `dateSent` falls back to `date` when not given.
 */
data class SmsIncomingReceipt(
    val hash: String,
    val address: String,
    val body: String,
    val date: Long,
    val subscriptionId: Int,
    val providerId: Long? = null,
    val dateSent: Long = date
)
