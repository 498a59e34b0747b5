/*
 * Stores each new state on the view model, then resets confirmations and the shared code that no
 * longer fit it. It clears the pending start once the state is running, and re-syncs drafts after
 * they are ready.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
    private val viewModel: VeilidViewModel
) : FlowCollector<VeilidState> {
    override suspend fun emit(newState: VeilidState) = with(viewModel) {
        state = newState
        if (!canCancelPendingLink) cancelPendingLinkConfirmation = false
        val context = newState.identity to newState.device
        // The confirmation is dropped when it is no longer allowed, or when the identity or device
        // differs from the pair recorded with it.
        if (!canConfirmLocalProfile || localProfileConfirmationContext != context) {
            localProfileConfirmation = false
            localProfileConfirmationContext = null
        }
        // A shared code only stays visible while it belongs to the current identity and device.
        if (sharedCode?.let { it.identity == newState.identity && it.device == newState.device } == false) {
            dismissCard()
        }
        if (newState.running) startPending = null
        // The draft selection is restored before the drafts are reconciled from the snapshot.
        if (draftReady) {
            restoreDraftSelection()
            reconcileDraftsFromSnapshot()
        }
    }
}
