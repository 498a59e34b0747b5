/*
 * Works out a thread's newest message and unread flag once, at construction, and throws if the
 * message list is empty.
 */
package org.fenvirex.communicator

data class SmsThread(
    val id: Long,
    val address: String,
    val messages: List<SmsMessage>,
) {
    val latest: SmsMessage = messages.maxByOrNull { it.dateMillis }!!
    val unread: Boolean = messages.any { !it.read }
}
