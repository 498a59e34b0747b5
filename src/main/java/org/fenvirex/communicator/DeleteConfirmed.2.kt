package org.fenvirex.communicator

suspend fun deleteConfirmed(viewModel: SmsViewModel) {
    // Target and confirmation are cleared in one copy, so no state keeps one without the other.
    viewModel.state = viewModel.state.copy(deleteTarget = null, deleteConfirmed = null)
    // Called after the assignment so anything it notifies sees the cleared state.
    viewModel.changed()
}
