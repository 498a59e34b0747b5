/*
 * Checks the URI, contact id and transfer id, cleans the source's name, MIME type and size, and
 * then streams the attachment into stageStream. When stripping is on for a JPEG or PNG, the whole
 * file is read and cleaned in memory, and both byte arrays are zeroed afterwards.
 */
package org.fenvirex.communicator

import android.net.Uri
import java.io.ByteArrayInputStream

internal suspend fun VeilidAttachmentRepository.stageAttachment(
    uri: Uri,
    contactId: Int,
    transferId: String,
    stripImageMetadata: Boolean,
    onProgress: (Long, Long?) -> Unit,
): VeilidAttachmentDraft {
    uri.requireContentUri()
    require(contactId > 0)
    transferId.requireUuid()
    // If the source returns no metadata, this throws. A size outside 1..maxAttachmentBytes becomes
    // null instead of failing.
    var metadata = checkNotNull(source.metadata(uri)).let {
        VeilidAttachmentMetadata(
            name = safeVeilidAttachmentName(it.name),
            mime = safeVeilidAttachmentMime(it.mime),
            reportedSize = it.reportedSize?.takeIf { size ->
                size in 1L..maxAttachmentBytes
            },
        )
    }
    // Holds the stripped image bytes so they can be wiped once staging ends or fails.
    var transformed: ByteArray? = null
    return try {
        val input = if (stripImageMetadata && metadata.mime in setOf("image/jpeg", "image/png")) {
            val original = withAttachmentStream(source.open(uri)) { stream -> stream.readBytes() }
            val stripped = try {
                removeImageMetadata(original, metadata.mime)
            } finally {
                // The original bytes are wiped even when removeImageMetadata throws.
                original.fill(0)
            }
            transformed = stripped
            // Stripping changes the byte count, so the expected size becomes the stripped length.
            metadata = metadata.copy(reportedSize = stripped.size.toLong())
            ByteArrayInputStream(stripped)
        } else {
            source.open(uri)
        }
        stageStream(input, metadata, contactId, transferId, onProgress)
    } finally {
        transformed?.fill(0)
    }
}
