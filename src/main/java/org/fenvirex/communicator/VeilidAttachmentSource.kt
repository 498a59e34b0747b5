/*
 * Gives an attachment's optional metadata and opens its byte stream, each by URI.
 */
package org.fenvirex.communicator

import android.net.Uri
import java.io.InputStream

interface VeilidAttachmentSource {
    fun metadata(uri: Uri): VeilidAttachmentMetadata?
    fun open(uri: Uri): InputStream
}
