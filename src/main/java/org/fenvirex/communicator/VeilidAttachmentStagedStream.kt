/*
 * Uploads an input stream through the repository in three phases. A begin request returns a token,
 * each chunk is then sent with that token and an index starting at zero, and a finish request
 * returns the stored attachment row. The token is stored in the caller's Ref as soon as it
 * arrives, so the caller still holds it if a later step throws or the coroutine is cancelled.
 */
package org.fenvirex.communicator

import android.util.Base64
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadStagedStream(
    stream: InputStream,
    contactId: Int,
    transferId: String,
    metadata: VeilidAttachmentMetadata,
    token: Ref.ObjectRef<String?>,
    repository: VeilidAttachmentRepository,
    onProgress: (Long, Long?) -> Unit,
): VeilidAttachmentDraft {
    val buffer = ByteArray(49152)
    try {
        val begin = JSONObject().put("op", "attachment_begin").put("contact_id", contactId)
            .put("transfer_id", transferId).put("name", metadata.name).put("mime", metadata.mime)
        metadata.reportedSize?.let { begin.put("size", it) }
        val response = repository.checked(begin)
        token.element = response.getString("token").also(::requireUuid)
        var copied = 0L; var index = 0; coroutineContext.ensureActive()
        var count = readAttachmentChunk(stream, buffer)
        // A zero count from readAttachmentChunk ends the stream.
        while (count != 0) {
            // The limit is checked before the upload, so a chunk that would cross the limit is
            // never sent.
            require(copied + count <= maxAttachmentBytes) { "The attachment exceeds the size limit." }
            val upload = JSONObject().put("op", "attachment_upload").put("token", token.element).put("index", index)
                .put("data_b64", Base64.encodeToString(buffer, 0, count, VeilidAttachmentRepository.base64Flags))
            repository.checked(upload); copied += count; index++
            withContext(Dispatchers.Main) { reportStagedProgress(onProgress, copied, metadata) }
            coroutineContext.ensureActive(); count = readAttachmentChunk(stream, buffer)
        }
        require(copied > 0L) { "The attachment is empty." }
        val receipt = repository.checked(JSONObject().put("op", "attachment_finish").put("token", token.element))
        val row = receipt.getJSONObject("attachment"); val id = row.getString("id").also(::requireUuid)
        // The stored size must equal the bytes sent, or no draft is returned.
        require(row.getLong("size") == copied)
        return VeilidAttachmentDraft(id, safeVeilidAttachmentName(row.getString("name")), safeVeilidAttachmentMime(row.getString("mime")), copied, checkNotNull(token.element))
    } finally { buffer.fill(0) } // wipe the plaintext chunk buffer
}
