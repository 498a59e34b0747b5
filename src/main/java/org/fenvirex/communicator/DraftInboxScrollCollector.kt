/*
 * Forwards each emitted pair to DraftViewModel.rememberInboxScroll, passing first and second as
 * separate arguments in that order.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class DraftInboxScrollCollector(private val model: DraftViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.rememberInboxScroll(value.first, value.second)
    }
}
