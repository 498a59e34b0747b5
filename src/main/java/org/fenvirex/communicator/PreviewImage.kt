/*
 * On the Default dispatcher, copies a verified attachment into a bounded buffer, decodes it with a
 * 1280 bound, orients the bitmap, then wipes the copied bytes.
 */
package org.fenvirex.communicator

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a preview image for an attachment. */
internal suspend fun VeilidAttachmentRepository.previewImage(attachmentId: String, mime: String, contactId: Int? = null): Bitmap =
    withContext(Dispatchers.Default) {
        // Throws IllegalArgumentException before any copying when the normalized MIME is not a
        // preview type.
        require(safeVeilidAttachmentMime(mime) in VeilidAttachmentRepository.previewImageMimes)
        // The encoded bytes are zeroed once decoding ends.
        val output = BoundedAttachmentOutput()
        var data: ByteArray? = null
        try {
            copyVerified(attachmentId, output, null, contactId)
            data = output.toByteArray()
            orientAttachmentImage(decodeBoundedAttachmentImage(data, 1280), data)
        } finally {
            data?.fill(0); output.clear()
        }
    }
