package org.fenvirex.communicator

/** Composer text, attachment and selection of a conversation. */
data class SampleDraft(
    val text: String = "",
    val attachmentId: String? = null,
    val selectionStart: Int = 0,
    val selectionEnd: Int = 0
)
