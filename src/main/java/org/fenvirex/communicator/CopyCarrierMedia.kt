/*
 * Copies one media item to a destination URI through the bounded MMS reader, returning false if
 * any step throws.
 */
package org.fenvirex.communicator

import android.content.Context
import android.net.Uri

internal fun copyCarrierMedia(context: Context, uri: Uri, destination: Uri): Boolean {
    return runCatching {
        val snapshot = SmsAccess.snapshot(context)
        // A failed check throws, and runCatching turns that into a false result.
        check(snapshot.roleHeld && snapshot.canRead)
        val bytes = context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input)
            input.readMmsBounded(MmsCodec.MAX_BYTES)
        }
        context.contentResolver.openOutputStream(destination).use { output ->
            checkNotNull(output)
            output.write(bytes)
        }
    }.isSuccess
}
