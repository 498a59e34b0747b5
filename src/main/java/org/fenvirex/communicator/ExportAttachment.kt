/*
 * Streams a verified attachment into a content URI and returns the Long from copyVerified.
 */
package org.fenvirex.communicator

import android.net.Uri

/** Copies a verified attachment to a content URI. */
internal suspend fun VeilidAttachmentRepository.export(destination: Uri, attachmentId: String, expectedSize: Long?, contactId: Int? = null): Long {
    requireContentUri(destination)
    // Mode "wt" truncates old content, and a null stream throws IllegalStateException.
    val output = checkNotNull(resolver.openOutputStream(destination, "wt"))
    return output.use { copyVerified(attachmentId, it, expectedSize, contactId) }
}
