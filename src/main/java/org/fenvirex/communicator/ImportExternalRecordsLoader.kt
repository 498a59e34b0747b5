package org.fenvirex.communicator

internal class ImportExternalRecordsLoader(private val viewModel: MmsViewModel) {
    /**
     * Same call as ReloadRecordsLoader; returns whatever core.records() yields.
     */
    suspend operator fun invoke() = viewModel.core.records()
}
