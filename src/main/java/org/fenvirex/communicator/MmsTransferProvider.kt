/*
 * Serves MMS PDU bytes to other processes through content URIs backed by files in the cache
 * directory's mms-transfer folder. The companion functions run the flow: prepare writes a file,
 * optionally empty, and returns its URI. openFile then gives out descriptors for that existing
 * file. read collects the bytes afterwards, and remove revokes the URI grants and deletes the
 * file.
 */
package org.fenvirex.communicator

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

class MmsTransferProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Only file access is served: query returns no cursor, and insert, delete and update throw.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri) = "application/vnd.wap.mms-message"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Accepts only this package's transfer authority with a path of exactly pdu/<id> and no
        // query or fragment.
        val authority = checkNotNull(context).packageName + ".mms-transfer"
        require(uri.authority == authority && uri.pathSegments.size == 2 &&
            uri.pathSegments[0] == "pdu" && uri.query == null && uri.fragment == null)
        val file = file(checkNotNull(context), uri.pathSegments[1])
        require(file.isFile)
        // Read requests get a read-only descriptor. w, wt and rwt all get write-only with
        // truncation. Any other mode, including rw, fails.
        return when (mode) {
            "r" -> ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            "w", "wt", "rwt" -> ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
            else -> error("Unsupported mode")
        }
    }

    companion object {
        private fun file(context: Context, id: String): File {
            // Only canonical UUIDs are accepted, which keeps the path inside the transfer directory.
            require(UUID.fromString(id).toString() == id)
            val directory = File(context.cacheDir, "mms-transfer")
            // mkdirs returns false when the folder already exists, so isDirectory covers that
            // case.
            check(directory.mkdirs() || directory.isDirectory)
            return File(directory, "$id.pdu")
        }

        @Throws(IOException::class)
        internal fun prepare(context: Context, id: String, data: ByteArray?): Uri {
            val file = file(context, id)
            // A null payload still creates an empty file, because openFile requires an existing
            // file before it will hand one out for writing.
            if (data == null) file.writeBytes(ByteArray(0)) else {
                require(data.size <= MmsCodec.MAX_BYTES)
                file.writeBytes(data)
            }
            // Builds exactly the authority and two-segment pdu path that openFile accepts.
            return Uri.parse("content://${context.packageName}.mms-transfer/pdu/$id")
        }

        @Throws(IOException::class)
        internal fun read(context: Context, id: String): ByteArray =
            FileInputStream(file(context, id)).use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Throws before copying the chunk that would push the total past MAX_BYTES, so
                    // the output never holds more than the limit.
                    require(output.size() + read <= MmsCodec.MAX_BYTES)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }

        internal fun remove(context: Context, id: String) {
            // Revokes read and write grants on the same URI that prepare returned, then deletes
            // the backing file.
            context.revokeUriPermission(
                Uri.parse("content://${context.packageName}.mms-transfer/pdu/$id"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            file(context, id).delete()
        }
    }
}
