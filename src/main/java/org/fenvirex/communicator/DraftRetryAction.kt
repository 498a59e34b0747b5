/*
 * Wraps DraftViewModel.retry as a no-argument callback, calling it on each invoke.
 */
package org.fenvirex.communicator

internal class DraftRetryAction(private val viewModel: DraftViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
