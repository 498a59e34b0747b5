/*
 * Binds a view model and one draft into a callback that opens that draft on each invoke.
 */
package org.fenvirex.communicator

internal class OpenDraftAction(
    private val model: DraftViewModel,
    private val draft: Draft
) : () -> Unit {
    override fun invoke() {
        model.openDraft(draft)
    }
}
