package org.fenvirex.communicator

internal class FinishSavedDownloadRow(private val viewModel: MmsViewModel, private val row: MmsRecord) {
    /**
     * Returns Unit, so any result of finishSavedDownload is discarded.
     */
    suspend operator fun invoke() {
        viewModel.core.finishSavedDownload(row.id)
    }
}
