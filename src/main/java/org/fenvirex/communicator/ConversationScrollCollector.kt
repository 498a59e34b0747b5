/*
 * Flow collector that hands each emitted pair, first then second, to the model's
 * rememberTimelineScroll.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationScrollCollector(val model: SampleInboxModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.rememberTimelineScroll(value.first, value.second)
    }
}
