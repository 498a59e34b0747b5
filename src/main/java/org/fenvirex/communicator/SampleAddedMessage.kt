/*
 * Immutable record of one message: text, an optional attachment id and a timestamp.
 */
package org.fenvirex.communicator

data class SampleAddedMessage(
    val id: String,
    val text: String,
    val attachmentId: String?,
    val timestamp: Long,
)
