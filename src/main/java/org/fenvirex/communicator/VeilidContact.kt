/*
 * Value record for one contact: identity, safety number, verification and session flags, messages,
 * and rich-feature state, which defaults to off.
 */
package org.fenvirex.communicator

data class VeilidContact(
    val id: Int,
    val name: String,
    val identity: String,
    val safetyNumber: String,
    val verified: Boolean,
    val sessionReady: Boolean,
    val messages: List<VeilidMessage>,
    val richReady: Boolean = false,
    val richStatus: String = "",
    val typing: Boolean = false,
    val richGroups: Boolean = false,
)
