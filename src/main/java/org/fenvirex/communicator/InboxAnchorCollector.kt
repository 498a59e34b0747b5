package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted scroll position pair to the view model as the inbox anchor.
private class InboxAnchorCollector<T>(private val model: SmsViewModel) :
    FlowCollector<Pair<Int, Int>> {
    /**
     * The pair's first and second go to inboxAnchor unchanged, in that order.
     */
    override suspend fun emit(value: Pair<Int, Int>) =
        model.inboxAnchor(value.first, value.second)
}
