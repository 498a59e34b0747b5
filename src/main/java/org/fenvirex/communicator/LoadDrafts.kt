/*
 * Suspends to fetch the review drafts from the view model's SMS actions.
 */
package org.fenvirex.communicator

suspend fun loadDrafts(viewModel: SmsViewModel): List<Draft> = viewModel.smsActions.reviewDrafts()
