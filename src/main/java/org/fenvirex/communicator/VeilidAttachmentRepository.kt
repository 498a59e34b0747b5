/*
 * Stages voice clips and streamed attachments and reads stored attachments back in chunks, all
 * through JSON requests sent by the injected command. copyVerified sends one attachment_read
 * request per chunk index through checked, Base64-decodes each chunk, validates it and writes it
 * to the caller's stream until the response reports eof. stageStream wraps uploadStagedStream and
 * sends a cancel for a partly staged upload when staging fails.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlin.jvm.internal.Ref
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal class VeilidAttachmentRepository(
    context: Context,
    internal val source: VeilidAttachmentSource = AndroidVeilidAttachmentSource(context.applicationContext),
    internal val command: suspend (JSONObject) -> JSONObject = { request -> executeVeilidRequest(context, request) }
) {
    internal val resolver = context.applicationContext.contentResolver

    suspend fun stageVoice(
        bytes: ByteArray,
        contactId: Int,
        transferId: String = UUID.randomUUID().toString()
    ): VeilidAttachmentDraft {
        // The clip must be 45 to 8,388,608 bytes inclusive; otherwise it throws
        // IllegalArgumentException before any work starts.
        require(bytes.size in 45..8_388_608)
        return withContext(Dispatchers.IO) {
            // Cancelling the caller does not stop staging once it starts; only the 30,000 ms
            // timeout bounds it, throwing TimeoutCancellationException.
            withContext(NonCancellable) {
                withTimeout(30_000) {
                    stageVoiceDraft(contactId, transferId, this@VeilidAttachmentRepository, bytes)
                }
            }
        }
    }

    internal suspend fun copyVerified(
        attachmentId: String,
        output: OutputStream,
        expectedSize: Long?,
        contactId: Int? = null
    ): Long {
        requireUuid(attachmentId)
        require(contactId == null || contactId > 0)
        require(expectedSize == null || expectedSize in 1..maxAttachmentBytes)
        // Enough chunks to cover the largest allowed attachment.
        val chunks = ((maxAttachmentBytes + 49_152 - 1) / 49_152).toInt()
        var copied = 0L
        // The loop returns early on eof; using up every index without eof falls through to the
        // size-limit error.
        repeat(chunks) { index ->
            currentCoroutineContext().ensureActive()
            val request = JSONObject()
                .put("op", "attachment_read")
                .put("attachment_id", attachmentId)
                .put("index", index)
            contactId?.let { request.put("contact_id", it) }
            val response = checked(request)
            val encoded = response.getString("data_b64")
            // 65,536 unpadded URL-safe Base64 characters decode to at most 49,152 bytes (65,536 ×
            // 3 / 4), which matches the per-chunk byte limit below.
            require(
                encoded.length <= 65_536 &&
                    encoded.matches(Regex("[A-Za-z0-9_-]*"))
            )
            val bytes = Base64.decode(encoded, base64Flags)
            try {
                require(
                    bytes.size <= 49_152 &&
                        bytes.size + copied <= maxAttachmentBytes
                )
                output.write(bytes)
                copied += bytes.size
                // The eof chunk may still carry data. For example, expectedSize 100,000 arrives as
                // 49,152 + 49,152 + 1,696 bytes, and only an exact total passes.
                if (response.getBoolean("eof")) {
                    require(copied > 0 && (expectedSize == null || copied == expectedSize))
                    output.flush()
                    return copied
                }
                // An empty chunk that is not the last one is rejected, so each read before eof
                // must move the copy forward.
                require(bytes.isNotEmpty())
            } finally {
                // Each decoded buffer is zeroed even when the write or a require throws.
                bytes.fill(0)
            }
        }
        error("The attachment exceeds the size limit.")
    }

    internal suspend fun checked(request: JSONObject): JSONObject {
        val response = command(request)
        // A response without ok set to true throws IllegalStateException, so every read and
        // staging call that passes through here fails as a whole.
        check(response.optBoolean("ok")) { "The attachment operation could not be completed." }
        return response
    }

    internal suspend fun stageStream(
        input: InputStream,
        metadata: VeilidAttachmentMetadata,
        contactId: Int,
        transferId: String,
        onProgress: (Long, Long?) -> Unit
    ): VeilidAttachmentDraft {
        var finished = false
        val stagingToken = Ref.ObjectRef<String?>()
        try {
            val staged = withAttachmentStream(input) { stream ->
                uploadStagedStream(stream, contactId, transferId, metadata, stagingToken, this, onProgress)
            }
            // This is reached only after the stream has been fully staged, so any exception leaves
            // finished false for the cleanup below.
            finished = true
            return staged
        } finally {
            // The cancel is sent only when begin returned a token and staging did not complete. It
            // cannot be cancelled, is capped at 5 seconds, and its own failure is swallowed so the
            // original exception propagates.
            val token = stagingToken.element
            if (!finished && token != null) {
                withContext(NonCancellable) {
                    withTimeoutOrNull(5_000) {
                        cancelStagedUpload(token)
                    }
                }
            }
        }
    }

    internal companion object {
        // URL-safe Base64 without padding or line breaks.
        const val base64Flags = Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING

        val previewImageMimes = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/bmp")
    }
}
