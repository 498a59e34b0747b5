/*
 * Flow collector that hands each emitted pair, first then second, to the model's
 * rememberInboxScroll.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class InboxScrollCollector(val model: SampleInboxModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.rememberInboxScroll(value.first, value.second)
    }
}
