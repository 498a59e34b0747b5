package org.fenvirex.communicator

/**
 * One message of a sample conversation; attachment is null when it carries none.
 */
data class SampleMessage(
    val id: String,
    val text: String,
    val outgoing: Boolean,
    val transport: DraftTransport,
    val attachment: SampleAttachment?,
    val timestamp: Long,
)
