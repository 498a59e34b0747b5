/*
 * Suspends to read the view model's current SMS access state snapshot.
 */
package org.fenvirex.communicator

suspend fun currentAccess(viewModel: SmsViewModel): SmsAccessState = viewModel.accessSnapshot()
