/*
 * Stages a row for external input under id after re-saving any previous draft without its media
 * part.
 */
package org.fenvirex.communicator

internal class ImportExternalRowAction(
    private val previous: MmsRecord?,
    private val viewModel: MmsViewModel,
    private val id: String,
    private val input: ExternalMms
) {
    suspend operator fun invoke(): MmsRecord {
        // Only a draft is re-saved; a null or non-draft previous row is left alone.
        previous?.takeIf { it.state == MmsState.DRAFT }?.let {
            viewModel.core.saveDraft(address = it.address, body = it.body, part = null, existing = it.id, thread = it.thread)
        }
        return viewModel.core.stageExternal(id, input.address, input.text, input.stream != null)
    }
}
