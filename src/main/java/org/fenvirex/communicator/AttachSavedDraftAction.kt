/*
 * Adds media from a URI to an existing draft row and saves the draft again, keeping the row's
 * address, body, id and thread.
 */
package org.fenvirex.communicator

import android.app.Application
import android.net.Uri

internal class AttachSavedDraftAction(
    private val viewModel: MmsViewModel,
    private val uri: Uri,
    private val row: MmsRecord
) {
    suspend operator fun invoke(): MmsRecord {
        // The media is prepared under the default SMS subscription's limit, or the limit for -1
        // when no default is set.
        val media = prepareMmsMedia(viewModel.getApplication<Application>(), uri,
            viewModel.core.limit(SmsAccess.snapshot(viewModel.getApplication<Application>()).defaultSmsSubscription?.id ?: -1))
        return viewModel.core.saveDraft(address = row.address, body = row.body, part = media,
            existing = row.id, thread = row.thread)
    }
}
