package org.fenvirex.communicator

internal class AppendSharedDraftRow(private val viewModel: MmsViewModel, private val row: MmsRecord) {
    /**
     * Only the row's id is passed on; other row fields are unused.
     */
    suspend operator fun invoke() = viewModel.core.appendSharedDraft(row.id)
}
