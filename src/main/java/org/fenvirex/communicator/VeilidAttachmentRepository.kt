package org.fenvirex.communicator

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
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
    private val source: VeilidAttachmentSource = AndroidVeilidAttachmentSource(context.applicationContext),
    private val command: suspend (JSONObject) -> JSONObject = { request -> VeilidAttachmentCommand(context)(request) }
) {
    private val resolver = context.applicationContext.contentResolver

    suspend fun stage(
        uri: Uri,
        contactId: Int,
        transferId: String = UUID.randomUUID().toString(),
        stripImageMetadata: Boolean = false,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): VeilidAttachmentDraft = withContext(Dispatchers.IO) {
        require(contactId > 0)
        val metadata = source.metadata(uri)
        VeilidAttachmentSecurity.validateMetadata(metadata)
        val prepared = VeilidMediaPreparer.prepare(resolver, uri, metadata, stripImageMetadata)
        try {
            prepared.source.openStream().use {
                // Staging is not cancelled halfway, which would leave a half-written staging
                // entry, but the 30-second timeout still bounds it.
                withContext(NonCancellable) {
                    withTimeout(30_000) {
                        stageStream(
                            it,
                            prepared.metadata,
                            contactId,
                            transferId,
                            onProgress
                        )
                    }
                }
            }
        } finally {
            // The prepared source is closed whether staging succeeds or throws.
            prepared.close()
        }
    }

    suspend fun discard(draft: VeilidAttachmentDraft) = withContext(Dispatchers.IO) {
        checked(
            JSONObject()
                .put("op", "attachment_abort")
                .put("attachment_id", draft.attachmentId)
                .put("staging_token", draft.stagingToken)
        )
        Unit
    }

    suspend fun stageVoice(
        bytes: ByteArray,
        contactId: Int,
        transferId: String = UUID.randomUUID().toString()
    ): VeilidAttachmentDraft {
        // Sizes outside 45..8_388_608 bytes are rejected before any staging request is sent.
        require(bytes.size in 45..8_388_608)
        return withContext(Dispatchers.IO) {
            val metadata = VeilidAttachmentMetadata(
                VeilidVoiceAttachment.MIME_TYPE,
                VeilidVoiceAttachment.EXTENSION,
                bytes.size.toLong()
            )
            bytes.inputStream().use { stream ->
                withContext(NonCancellable) {
                    withTimeout(30_000) {
                        stageStream(stream, metadata, contactId, transferId) { _, _ -> }
                    }
                }
            }
        }
    }

    suspend fun mediaSource(
        info: VeilidAttachmentInfo,
        contactId: Int?
    ): VeilidMemoryMediaSource {
        var created: VeilidMemoryMediaSource? = null
        // created is set inside withContext and cleared only after it returns. If the call fails
        // or is cancelled after open succeeded, finally closes the source instead of leaking it.
        return try {
            withContext(Dispatchers.IO) {
                VeilidMemoryMediaSource.open(
                info,
                "attachment:${info.attachmentId}:${info.contentHash}",
                VeilidAttachmentSecurity.MAX_MESSAGE_BODY_BYTES
                ) { output ->
                    copyVerified(info.attachmentId, output, info.sizeBytes, contactId)
                }.also { created = it }
            }.also { created = null }
        } finally {
            created?.close()
        }
    }

    suspend fun export(
        attachmentId: String,
        destination: Uri,
        expectedSize: Long? = null,
        contactId: Int? = null
    ): Long = withContext(Dispatchers.IO) {
        // openOutputStream can return null, which turns into an exception here. The "w" mode
        // writes over the destination.
        val output = checkNotNull(resolver.openOutputStream(destination, "w"))
        output.use { copyVerified(attachmentId, it, expectedSize, contactId) }
    }

    suspend fun previewImage(
        attachmentId: String,
        mime: String,
        contactId: Int? = null
    ): Bitmap = withContext(Dispatchers.IO) {
        // The MIME type is checked before anything is read. The whole attachment is then held in
        // memory, and its byte count is passed to the decoder.
        check(mime in previewImageMimes)
        val encrypted = ByteArrayOutputStream()
        val byteCount = copyVerified(attachmentId, encrypted, null, contactId)
        encrypted.toByteArray().inputStream().use { input ->
            VeilidBoundedMediaDecoder.decodeBitmap(input, byteCount, mime)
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
        require(expectedSize == null || expectedSize in 1..8_388_608L)
        // Enough chunks to cover the largest allowed attachment.
        val chunks = ((8_388_608L + 49_152 - 1) / 49_152).toInt()
        var copied = 0L
        repeat(chunks) { index ->
            currentCoroutineContext().ensureActive()
            val request = JSONObject()
                .put("op", "attachment_read")
                .put("attachment_id", attachmentId)
                .put("index", index)
            contactId?.let { request.put("contact_id", it) }
            val response = checked(request)
            val encoded = response.getString("data_b64")
            // 49_152 bytes encode to exactly 65_536 unpadded Base64 characters, so a longer string
            // cannot hold a valid chunk. Only the URL-safe alphabet without '=' is accepted,
            // matching base64Flags.
            require(
                encoded.length <= 65_536 &&
                    encoded.matches(Regex("[A-Za-z0-9_-]*"))
            )
            val bytes = Base64.decode(encoded, base64Flags)
            try {
                require(
                    bytes.size <= 49_152 &&
                        bytes.size + copied <= 8_388_608L
                )
                output.write(bytes)
                copied += bytes.size
                if (response.getBoolean("eof")) {
                    // An attachment that ends with zero bytes total, or with a size other than
                    // expectedSize, fails even at eof.
                    require(copied > 0 && (expectedSize == null || copied == expectedSize))
                    output.flush()
                    return copied
                }
                // An empty chunk before eof would let the loop run through all 171 reads without
                // progress, so it is rejected.
                require(bytes.isNotEmpty())
            } finally {
                // Each decoded chunk is wiped after writing, even when a check throws.
                bytes.fill(0)
            }
        }
        error("The attachment exceeds the size limit.")
    }

    private suspend fun checked(request: JSONObject): JSONObject {
        val response = command(request)
        // A reply without "ok", or with "ok" set to false, counts as a failure.
        check(response.optBoolean("ok")) { "The attachment operation could not be completed." }
        return response
    }

    private suspend fun stageStream(
        input: InputStream,
        metadata: VeilidAttachmentMetadata,
        contactId: Int,
        transferId: String,
        onProgress: (Long, Long) -> Unit
    ): VeilidAttachmentDraft {
        var finished = false
        var stagingToken: String? = null
        try {
            val staged = withAttachmentStream(input) { stream ->
                require(contactId > 0)
                onProgress(0, metadata.sizeBytes)
                val started = checked(
                    JSONObject()
                        .put("op", "attachment_begin")
                        .put("contact_id", contactId)
                        .put("transfer_id", transferId)
                        .put("declared_mime", metadata.mime)
                        .put("declared_size", metadata.sizeBytes)
                )
                val attachmentId = started.getString("attachment_id")
                val token = started.getString("staging_token")
                stagingToken = token
                var copied = 0L
                var index = 0
                val buffer = ByteArray(49_152)
                try {
                    while (true) {
                        // Fill the buffer unless the stream ends first.
                        var length = 0
                        // A single read may return fewer bytes, so this keeps reading until the
                        // buffer is full or the stream ends. Every chunk except the last is then
                        // exactly 49_152 bytes.
                        while (length < buffer.size) {
                            val read = stream.read(buffer, length, buffer.size - length)
                            if (read < 0) break
                            length += read
                        }
                        // If the input is an exact multiple of the buffer size, the extra pass
                        // reads nothing and stops here, so no empty chunk is sent.
                        if (length == 0) break
                        val encoded = Base64.encodeToString(
                            buffer,
                            0,
                            length,
                            base64Flags
                        )
                        val response = checked(
                            JSONObject()
                                .put("op", "attachment_chunk")
                                .put("attachment_id", attachmentId)
                                .put("staging_token", token)
                                .put("index", index)
                                .put("data_b64", encoded)
                        )
                        copied += length
                        // The running total reported back must match what was sent, so a dropped
                        // or repeated chunk fails the transfer.
                        require(checkedPositiveLong(response, "received_bytes") == copied)
                        onProgress(copied, metadata.sizeBytes)
                        index++
                        if (length < buffer.size) break
                    }
                } finally {
                    buffer.fill(0)
                }
                val finish = checked(
                    JSONObject()
                        .put("op", "attachment_finish")
                        .put("attachment_id", attachmentId)
                        .put("staging_token", token)
                )
                val contentHash = finish.getString("content_hash")
                require(BLAKE3.isLowerHex(contentHash))
                VeilidAttachmentDraft(
                    attachmentId,
                    token,
                    contentHash,
                    metadata.mime,
                    metadata.sizeBytes
                )
            }
            finished = true
            return staged
        } finally {
            // The abort is sent only when begin returned a token and staging did not complete. It
            // cannot be cancelled, is capped at 5 seconds, and its own failure is swallowed so the
            // original exception propagates.
            if (!finished && stagingToken != null) {
                withContext(NonCancellable) {
                    withTimeoutOrNull(5_000) {
                        runCatching {
                            checked(
                                JSONObject()
                                    .put("op", "attachment_abort")
                                    .put("staging_token", stagingToken)
                            )
                        }
                    }
                }
            }
        }
    }

    private companion object {
        // URL-safe Base64 without padding or line breaks.
        const val base64Flags = Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING

        val previewImageMimes = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/bmp")
    }
}
