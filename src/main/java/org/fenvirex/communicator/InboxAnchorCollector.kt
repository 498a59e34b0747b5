package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted scroll position pair to the view model as the inbox anchor.
internal class InboxAnchorCollector(private val sms: SmsViewModel) : FlowCollector<Pair<Int, Int>> {
    /**
     * The pair's first and second go to inboxAnchor unchanged, in that order, as two separate
     * arguments.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        sms.inboxAnchor(
            value.first,
            value.second,
        )
    }
}
