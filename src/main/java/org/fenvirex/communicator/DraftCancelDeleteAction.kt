/*
 * Wraps DraftViewModel.cancelDelete as a no-argument callback, calling it on each invoke.
 */
package org.fenvirex.communicator

internal class DraftCancelDeleteAction(private val viewModel: DraftViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelDelete()
    }
}
