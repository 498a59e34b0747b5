package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class InboxAnchorCollector(private val sms: SmsViewModel) : FlowCollector<Pair<Int, Int>> {
    /**
     * Sends the pair's first and second values as two separate arguments.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        sms.inboxAnchor(
            value.component1(),
            value.component2(),
        )
    }
}
