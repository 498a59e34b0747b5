package org.fenvirex.communicator

suspend fun confirmRecovery(viewModel: SmsViewModel) { viewModel.state = viewModel.state.copy(recoveryConfirmed = false) }
