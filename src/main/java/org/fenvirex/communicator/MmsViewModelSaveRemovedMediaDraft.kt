package org.fenvirex.communicator

/**
 * Re-saves the row's address, body and thread under its existing id.
 */
internal suspend fun MmsViewModel.saveRemovedMediaDraft(row: MmsRecord): MmsRecord =
    core.saveDraft(row.address, row.body, null, row.id, true, row.thread)
