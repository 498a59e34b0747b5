package org.fenvirex.communicator

internal class DownloadRow(private val viewModel: MmsViewModel, private val row: MmsRecord) {
    /**
     * Returns Unit, so any result of download is discarded.
     */
    suspend operator fun invoke() {
        viewModel.core.download(row.id)
    }
}
