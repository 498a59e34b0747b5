/*
 * Optional active identity plus private drafts, defaulting to null and an empty list.
 */
package org.fenvirex.communicator

data class VeilidDraftSnapshot(
    val activeIdentity: String? = null,
    val drafts: List<VeilidPrivateDraft> = emptyList(),
)
