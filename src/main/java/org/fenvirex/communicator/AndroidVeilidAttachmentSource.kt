/*
 * Supplies attachment details and bytes from content URIs through the ContentResolver. metadata
 * queries the display name and size and asks for the MIME type. Each lookup that fails or returns
 * nothing falls back to a default instead of throwing, so an attachment can still be described
 * when its provider is unhelpful.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream

internal class AndroidVeilidAttachmentSource(private val context: Context) :
    VeilidAttachmentSource {
    override fun metadata(uri: Uri): VeilidAttachmentMetadata {
        var name = "attachment"
        var size: Long? = null
        // Provider errors are swallowed, leaving the name "attachment" and an unknown (null) size.
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (displayColumn >= 0 && !cursor.isNull(displayColumn)) {
                        // Names longer than 4096 characters are cut to keep metadata bounded.
                        name = cursor.getString(displayColumn).take(4096)
                    }
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                        size = cursor.getLong(sizeColumn)
                    }
                }
            }
        } catch (e: RuntimeException) {
        }
        val mime = try {
            context.contentResolver.getType(uri)
        } catch (e: RuntimeException) {
            null
        }
        return VeilidAttachmentMetadata(
            name,
            mime ?: "application/octet-stream",
            size
        )
    }

    /**
     * Throws IllegalStateException when the resolver returns no stream, and the caller owns
     * closing the returned stream.
     */
    override fun open(uri: Uri): InputStream =
        checkNotNull(context.contentResolver.openInputStream(uri))
}
