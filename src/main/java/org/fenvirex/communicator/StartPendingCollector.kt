/*
 * Clears the view model's pending start marker only when the emitted action equals it; any other
 * action leaves the marker unchanged.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class StartPendingCollector(
    private val viewModel: VeilidViewModel
) : FlowCollector<String> {
    override suspend fun emit(action: String) {
        if (action == viewModel.startPending) viewModel.startPending = null
    }
}
