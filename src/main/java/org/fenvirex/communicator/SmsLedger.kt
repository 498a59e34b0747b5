/*
 * Holds queued outgoing SMS and received receipts together; each list defaults to empty.
 */
package org.fenvirex.communicator

data class SmsLedger(
    val outgoing: List<SmsQueued> = emptyList(),
    val incoming: List<SmsIncomingReceipt> = emptyList()
)
