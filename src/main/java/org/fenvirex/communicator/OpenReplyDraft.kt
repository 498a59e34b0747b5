/*
 * Looks up a review draft by id and throws IllegalStateException when none matches.
 */
package org.fenvirex.communicator

suspend fun openReplyDraft(viewModel: SmsViewModel, id: String): Draft =
    checkNotNull(viewModel.smsActions.review(id))
