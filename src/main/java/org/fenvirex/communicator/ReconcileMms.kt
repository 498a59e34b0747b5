/*
 * Suspends while the view model's MMS notices run their reconcile step.
 */
package org.fenvirex.communicator

suspend fun reconcileMms(viewModel: SmsViewModel) { viewModel.mmsNotices.reconcile() }
