/*
 * Groups messages into threads sorted newest first, with maps by thread id and address, each built
 * lazily on first use.
 */
package org.fenvirex.communicator

internal class SmsHistory(private val messages: List<SmsMessage>) {
    val threads: List<SmsThread> by lazy {
        messages.groupBy { it.threadId }.map { (id, records) ->
            val latest = records.maxByOrNull { it.dateMillis }!!
            SmsThread(id, latest.address, records.sortedBy { it.dateMillis })
        }.sortedByDescending { it.latest.dateMillis }
    }
    val byId: Map<Long, SmsThread> by lazy {
        threads.associateBy { it.id }
    }
    // The most recent thread wins for each address.
    val byAddress: LinkedHashMap<String, SmsThread> by lazy {
        LinkedHashMap<String, SmsThread>().apply {
            // Because threads are sorted newest first, putIfAbsent keeps the first match, and the
            // map iterates newest first.
            for (thread in threads) putIfAbsent(thread.address, thread)
        }
    }
}
