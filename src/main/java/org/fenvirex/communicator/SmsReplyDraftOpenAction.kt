/*
 * Callback that opens one reply draft in the view model by id.
 */
package org.fenvirex.communicator

internal class SmsReplyDraftOpenAction(
    private val model: SmsViewModel,
    private val draft: Draft,
) : () -> Unit {
    override fun invoke() {
        model.openReplyDraft(draft.id)
    }
}
