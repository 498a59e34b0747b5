package org.fenvirex.communicator

internal class ReloadRecordsLoader(private val viewModel: MmsViewModel) {
    /**
     * Delegates to core.records(), the same call as ImportExternalRecordsLoader.
     */
    suspend operator fun invoke() = viewModel.core.records()
}
