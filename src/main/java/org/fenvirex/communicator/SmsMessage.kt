package org.fenvirex.communicator

/**
 * An SMS row, optionally carrying its MMS part.
 */
data class SmsMessage(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val dateMillis: Long,
    val type: Int,
    val read: Boolean,
    val subscriptionId: Int,
    val status: Int,
    val mms: CarrierMms? = null
)
