/*
 * Declares the operations on device SMS storage, sending, scheduling and threads that callers rely
 * on. Only mmsHistoryLimited has a default, which returns false.
 */
package org.fenvirex.communicator

interface SmsPlatform {
    fun access(): SmsAccessState

    fun messages(): List<SmsMessage>

    fun mmsHistoryLimited(): Boolean = false

    fun divide(body: String, subscription: Int): List<String>

    fun insertOutgoing(row: SmsQueued): Long

    fun reconcileOutgoing(row: SmsQueued)

    fun send(row: SmsQueued, parts: List<String>)

    fun schedule(dueAt: Long?)

    fun possibleIncomingMatch(row: SmsIncomingReceipt): Boolean

    fun findIncoming(row: SmsIncomingReceipt): Long?

    fun insertIncoming(row: SmsIncomingReceipt): Long

    fun deleteThread(thread: Long)

    fun markThreadRead(thread: Long, read: Boolean)
}
