package org.fenvirex.communicator

internal class ChooseOtherRecipientRow(private val viewModel: MmsViewModel, private val row: MmsRecord) {
    /**
     * Only the row's id is passed to chooseOtherRecipient; other fields are unused.
     */
    suspend operator fun invoke() = viewModel.core.chooseOtherRecipient(row.id)
}
