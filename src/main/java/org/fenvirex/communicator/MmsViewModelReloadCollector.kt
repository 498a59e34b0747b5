/*
 * Calls reload on the view model for every emitted value and ignores the value itself.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class MmsViewModelReloadCollector(private val viewModel: MmsViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.reload()
    }
}
