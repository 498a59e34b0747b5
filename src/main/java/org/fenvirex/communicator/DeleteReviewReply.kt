/*
 * Deletes a review reply through the view model's SMS actions, using the reply's id.
 */
package org.fenvirex.communicator

suspend fun deleteReviewReply(viewModel: SmsViewModel, reply: Draft) { viewModel.smsActions.deleteReview(reply.id) }
