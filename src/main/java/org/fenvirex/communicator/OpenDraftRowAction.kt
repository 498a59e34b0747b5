package org.fenvirex.communicator

internal class OpenDraftRowAction(
    private val viewModel: MmsViewModel,
    private val address: String,
    private val body: String,
    private val thread: Long?
) {
    suspend operator fun invoke(): MmsRecord {
        val previous = viewModel.core.findDraft(address)
        // A differing non-empty draft body must not be replaced by new text
        check(body.isEmpty() || previous?.body.isNullOrEmpty() || previous?.body == body) { "Existing text retained" }
        // An empty body keeps the previous draft's text; id is previous?.id, or null when no draft
        // exists.
        return viewModel.core.saveDraft(address, body.ifEmpty { previous?.body.orEmpty() }, part = null, existing = previous?.id, thread = thread)
    }
}
