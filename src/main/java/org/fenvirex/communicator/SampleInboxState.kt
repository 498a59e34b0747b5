/*
 * Holds one immutable snapshot of a sample inbox's state, from flags, filter and query through
 * selection, composer, dialog and list indices and offsets, with defaults forming the starting
 * state.
 */
package org.fenvirex.communicator

/**
 * Being a data class, it compares by value and changes only through copy(); a default instance has
 * opening true, saving false, datasetSize 96 and the INBOX filter.
 */
data class SampleInboxState(
    val opening: Boolean = true,
    val saving: Boolean = false,
    val message: String? = null,
    val datasetSize: Int = 96,
    val filter: SampleFilter = SampleFilter.INBOX,
    val query: String = "",
    val conversations: List<SampleConversation> = emptyList(),
    val visibleConversations: List<SampleConversation> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val openId: String? = null,
    val composerText: String = "",
    val composerAttachment: SampleAttachment? = null,
    val composerSelectionStart: Int = 0,
    val composerSelectionEnd: Int = 0,
    val attachments: List<SampleAttachment> = SampleData.attachments,
    val dialog: SampleDialog? = null,
    val preview: SampleAttachment? = null,
    val notificationId: String? = null,
    val canUndoArchive: Boolean = false,
    val inboxIndex: Int = 0,
    val inboxOffset: Int = 0,
    val timelineIndex: Int = 0,
    val timelineOffset: Int = 0
)
