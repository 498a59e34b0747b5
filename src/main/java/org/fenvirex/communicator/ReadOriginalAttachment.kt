package org.fenvirex.communicator

import java.io.InputStream

/** Reads one attachment payload with the bounded reader. */
suspend fun readOriginalAttachment(opened: InputStream): ByteArray = readBoundedAttachment(opened)
