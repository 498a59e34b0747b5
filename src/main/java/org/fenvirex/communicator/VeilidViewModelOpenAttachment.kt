/*
 * Loads an attachment preview, as a media source for audio or video or as a bitmap otherwise, and
 * shows it only while the app and workspace are visible. Errors set a preview-unavailable message.
 */
package org.fenvirex.communicator

import java.util.concurrent.CancellationException

internal suspend fun VeilidViewModel.showAttachment(info: VeilidAttachmentInfo, contact: Int?) {
    try {
        if (info.mime.startsWith("audio/") || info.mime.startsWith("video/")) {
            val source = attachmentRepository.mediaSource(info, contact)
            if (appForeground && workspaceVisible) {
                mediaPreview = info to source
            } else {
                // A source that will not be shown is closed here.
                source.close()
            }
        } else {
            val bitmap = attachmentRepository.previewImage(info.id, info.mime, contact)
            if (appForeground && workspaceVisible) {
                dismissPreview()
                preview = info to bitmap
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        attachmentError = R.string.veilid_attachment_preview_unavailable
    } finally {
        attachmentReading = false
    }
}
