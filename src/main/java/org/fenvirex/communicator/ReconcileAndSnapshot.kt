/*
 * Reconciles the core, then returns its snapshot paired with the pending notice count.
 */
package org.fenvirex.communicator

suspend fun reconcileAndSnapshot(viewModel: SmsViewModel): Pair<SmsSnapshot, Int> {
    // Reconcile runs first, so the snapshot is taken after reconciliation finishes.
    viewModel.core.reconcile()
    return viewModel.core.snapshot() to viewModel.pendingNotices()
}
