/*
 * Reads an image media item and decodes it into a downsampled bitmap for display. It returns null
 * for a non-image type, missing role or read access, a failed read, or a failed decode.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeCarrierImage(mime: String, context: Context, uri: Uri): ImageBitmap? {
    if (!mime.startsWith("image/")) return null
    val snapshot = SmsAccess.snapshot(context)
    if (!snapshot.roleHeld || !snapshot.canRead) return null
    val bytes = try {
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input)
            input.readMmsBounded(MmsCodec.MAX_BYTES)
        }
    } catch (e: Exception) {
        return null
    }
    return try {
        val bounds = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This bounds-only pass fills in the image dimensions without allocating pixels.
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Rejects images above forty million pixels before any full decode is attempted.
        require(bounds.outWidth.toLong() * bounds.outHeight.toLong() <= 40_000_000L)
        // Downsample by powers of two until both sides fit within 512 px.
        var scale = 1
        // For a 2000×1000 image, scale goes 1, 2, 4, and at 4 the sides become 500 and 250.
        while (bounds.outWidth / scale > 512 ||
            bounds.outHeight / scale > 512
        ) {
            scale *= 2
        }
        // The second pass decodes pixels; if BitmapFactory returns null, the result is null.
        android.graphics.BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = scale },
        )?.asImageBitmap()
    } catch (e: Exception) {
        null
    }
}
