package org.fenvirex.communicator

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.UUID

internal const val maxAttachmentBytes = 8_388_608L

/** Fails unless the value is a canonical (lowercase) UUID string. */
internal fun requireUuid(value: String) {
    require(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false))
}

@JvmName("requireUuidReceiver")
internal fun String.requireUuid() = requireUuid(this)

/** Fails unless the uri is a content:// uri. */
internal fun requireContentUri(uri: Uri) {
    require(uri.scheme == "content")
}

@JvmName("requireContentUriReceiver")
internal fun Uri.requireContentUri() = requireContentUri(this)

/** Fills the buffer from the stream unless it ends first; returns the byte count, 0 at the end. */
internal fun readAttachmentChunk(stream: InputStream, buffer: ByteArray): Int {
    var length = 0
    while (length < buffer.size) {
        val read = stream.read(buffer, length, buffer.size - length)
        if (read < 0) break
        length += read
    }
    return length
}

/** Runs block on the stream, closed afterwards; reading past 8 MiB throws. */
internal inline fun <T> withAttachmentStream(input: InputStream, block: (InputStream) -> T): T =
    input.use { block(BoundedAttachmentInput(it)) }

internal class BoundedAttachmentInput(input: InputStream) : FilterInputStream(input) {
    private var total = 0L

    override fun read(): Int = super.read().also { if (it >= 0) count(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also { if (it > 0) count(it) }

    private fun count(bytes: Int) {
        total += bytes
        require(total <= maxAttachmentBytes) { "The attachment exceeds the size limit." }
    }
}

/** Reads a whole attachment of at most 8 MiB. */
internal fun readBoundedAttachment(input: InputStream): ByteArray =
    withAttachmentStream(input) { it.readBytes() }

/** A display name without path parts or control characters, at most 255 characters. */
internal fun safeVeilidAttachmentName(name: String): String =
    name.substringAfterLast('/').substringAfterLast('\\')
        .filterNot { it.isISOControl() }
        .trim()
        .take(255)
        .takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "attachment"

private val mimePattern = Regex("[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}")

/** A lowercase type/subtype without parameters; anything else becomes application/octet-stream. */
internal fun safeVeilidAttachmentMime(mime: String): String =
    mime.substringBefore(';').trim().lowercase().takeIf { mimePattern.matches(it) }
        ?: "application/octet-stream"

/** Drops EXIF, XMP, comment and text blocks from a JPEG or PNG; other types throw. */
internal fun removeImageMetadata(bytes: ByteArray, mime: String): ByteArray {
    val output = ByteArrayOutputStream(bytes.size)
    when (mime) {
        "image/jpeg" -> {
            require(bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
            output.write(bytes, 0, 2)
            var index = 2
            while (true) {
                require(index + 4 <= bytes.size && bytes[index] == 0xFF.toByte())
                val marker = bytes[index + 1].toInt() and 0xFF
                // Start of scan: the entropy-coded data and the rest of the file are kept as they are.
                if (marker == 0xDA) {
                    output.write(bytes, index, bytes.size - index)
                    break
                }
                val length = ((bytes[index + 2].toInt() and 0xFF) shl 8) or (bytes[index + 3].toInt() and 0xFF)
                require(length >= 2 && index + 2 + length <= bytes.size)
                // APP1..APP15 except Adobe's APP14 colour block, and comments, are dropped.
                if (marker !in 0xE1..0xEF && marker != 0xFE || marker == 0xEE) {
                    output.write(bytes, index, 2 + length)
                }
                index += 2 + length
            }
        }
        "image/png" -> {
            require(bytes.size > 8)
            output.write(bytes, 0, 8)
            var index = 8
            while (index < bytes.size) {
                require(index + 12 <= bytes.size)
                val length = ((bytes[index].toInt() and 0xFF) shl 24) or ((bytes[index + 1].toInt() and 0xFF) shl 16) or
                    ((bytes[index + 2].toInt() and 0xFF) shl 8) or (bytes[index + 3].toInt() and 0xFF)
                require(length >= 0 && index + 12L + length <= bytes.size)
                val type = String(bytes, index + 4, 4, Charsets.US_ASCII)
                if (type !in setOf("tEXt", "zTXt", "iTXt", "eXIf", "tIME")) output.write(bytes, index, 12 + length)
                index += 12 + length
            }
        }
        else -> throw IllegalArgumentException("Unsupported image type")
    }
    return output.toByteArray()
}
