/*
 * Forwards each emitted pair to the view model's timelineAnchor, passing the first element then
 * the second as arguments.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class SmsTimelineAnchorCollector(
    private val model: SmsViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.timelineAnchor(value.first, value.second)
    }
}
