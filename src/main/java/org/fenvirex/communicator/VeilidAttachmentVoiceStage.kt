/*
 * Stages an in-memory voice recording as a WAV draft. It first requires a positive contact id and
 * a transfer id that passes requireUuid, and it ignores progress.
 */
package org.fenvirex.communicator

import java.io.ByteArrayInputStream

internal suspend fun stageVoiceDraft(
    contactId: Int,
    transferId: String,
    repository: VeilidAttachmentRepository,
    bytes: ByteArray,
): VeilidAttachmentDraft {
    require(contactId > 0); requireUuid(transferId)
    return repository.stageStream(ByteArrayInputStream(bytes), VeilidAttachmentMetadata("voice-note.wav", "audio/wav", bytes.size.toLong()), contactId, transferId) { _, _ -> }
}
