/*
 * Attaches an external stream to an existing draft row as its media, then saves the draft again
 * with the row's address, body, id and thread.
 */
package org.fenvirex.communicator

import android.app.Application

internal class ImportExternalDraftAction(
    private val viewModel: MmsViewModel,
    private val input: ExternalMms,
    private val row: MmsRecord
) {
    suspend operator fun invoke(): MmsRecord {
        // The stream must be non-null here, and the grant is checked before any media is read or
        // saved.
        MmsExternal.requireStreamGrant(viewModel.getApplication<Application>(), input.stream!!)
        val media = prepareMmsMedia(viewModel.getApplication<Application>(), input.stream!!,
            viewModel.core.limit(SmsAccess.snapshot(viewModel.getApplication<Application>()).defaultSmsSubscription?.id ?: -1))
        return viewModel.core.saveDraft(address = row.address, body = row.body, part = media,
            existing = row.id, thread = row.thread)
    }
}
