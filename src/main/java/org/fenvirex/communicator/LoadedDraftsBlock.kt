/*
 * A suspending block that returns the private draft store's writer claim paired with its loaded
 * snapshot; the scope argument is unused.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.CoroutineScope

internal class LoadedDraftsBlock(
    private val viewModel: VeilidViewModel
) : suspend (CoroutineScope) -> Pair<Long, VeilidDraftSnapshot> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Long, VeilidDraftSnapshot> = with(viewModel) {
        // Pair operands evaluate left to right, so the writer is claimed before the load runs.
        privateDraftStore.claimWriter() to privateDraftStore.load()
    }
}
