/*
 * Wraps DraftViewModel.back as a no-argument callback, calling it on each invoke.
 */
package org.fenvirex.communicator

internal class DraftBackAction(private val viewModel: DraftViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.back()
    }
}
