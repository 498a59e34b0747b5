package org.fenvirex.communicator

internal class RecordsLoader(private val viewModel: MmsViewModel) {
    /**
     * Delegates to core.records().
     */
    suspend operator fun invoke() = viewModel.core.records()
}
