/*
 * Wraps DraftViewModel.deleteDraft as a no-argument callback, calling it on each invoke.
 */
package org.fenvirex.communicator

internal class DraftDeleteAction(private val viewModel: DraftViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteDraft()
    }
}
