/*
 * Passes a review to the view model's finishQueued step and suspends until it returns.
 */
package org.fenvirex.communicator

suspend fun finishReview(viewModel: SmsViewModel, review: SmsReview) { viewModel.finishQueued(review) }
