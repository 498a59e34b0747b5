package org.fenvirex.communicator

/**
 * Builds an in-memory media source for an audio or video attachment.
 */
internal suspend fun VeilidAttachmentRepository.mediaSource(info: VeilidAttachmentInfo, contactId: Int? = null): VeilidMemoryMediaSource {
    // Only audio/ or video/ MIME types pass; others throw.
    require(info.mime.startsWith("audio/") || info.mime.startsWith("video/"))
    val output = BoundedAttachmentOutput()
    var data: ByteArray? = null
    try {
        copyVerified(info.id, output, info.size, contactId)
        data = output.toByteArray()
        val source = VeilidMemoryMediaSource(data)
        // The source now owns the bytes, so they are not zeroed here.
        data = null
        return source
    } finally {
        // Non-null only on failure before the source took ownership.
        data?.fill(0)
        output.clear()
    }
}
