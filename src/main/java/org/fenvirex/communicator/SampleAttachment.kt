/*
 * Describes one attachment by id, name, mime string, Long size and kind.
 */
package org.fenvirex.communicator

data class SampleAttachment(
    val id: String,
    val name: String,
    val mime: String,
    val bytes: Long,
    val kind: SampleAttachmentKind,
)
