package org.fenvirex.communicator

suspend fun confirmRetry(viewModel: SmsViewModel) { viewModel.state = viewModel.state.copy(retryConfirmed = null) }
