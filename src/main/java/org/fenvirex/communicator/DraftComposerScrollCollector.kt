/*
 * Forwards every Int emitted by a collected flow to DraftViewModel.rememberComposerScroll,
 * unchanged and in emission order.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class DraftComposerScrollCollector(private val model: DraftViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.rememberComposerScroll(value)
    }
}
