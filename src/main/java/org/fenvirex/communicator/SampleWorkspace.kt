package org.fenvirex.communicator

/**
 * The saved part of the sample inbox: dataset, filter, query, selection, open conversation, the
 * flags, drafts and added messages per conversation, and the scroll anchors.
 */
data class SampleWorkspace(
    val datasetSize: Int = 96,
    val filter: SampleFilter = SampleFilter.INBOX,
    val query: String = "",
    val selectedIds: Set<String> = emptySet(),
    val openId: String? = null,
    val flags: Map<String, SampleFlags> = emptyMap(),
    val drafts: Map<String, SampleDraft> = emptyMap(),
    val added: Map<String, List<SampleAddedMessage>> = emptyMap(),
    val inbox: SampleAnchor = SampleAnchor(),
    val timelines: Map<String, SampleAnchor> = emptyMap(),
)
