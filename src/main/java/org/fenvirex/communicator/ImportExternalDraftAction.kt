package org.fenvirex.communicator

import android.app.Application
import kotlin.jvm.internal.Ref

internal class ImportExternalDraftAction(
    private val viewModel: MmsViewModel,
    private val input: ExternalMms,
    private val row: Ref.ObjectRef<MmsRecord>
) {
    suspend operator fun invoke(): MmsRecord {
        // The stream grant is checked before the stream is read for media.
        MmsExternal.requireStreamGrant(viewModel.getApplication<Application>(), input.stream!!)
        val media = prepareMmsMedia(viewModel.getApplication<Application>(), input.stream!!,
            viewModel.core.limit(SmsAccess.snapshot(viewModel.getApplication<Application>()).defaultSmsSubscription?.id ?: -1))
        // Fields are read from row.element at call time, so the ref's current record is used.
        return viewModel.core.saveDraft(address = row.element.address, body = row.element.body, part = media,
            existing = row.element.id, thread = row.element.thread)
    }
}
