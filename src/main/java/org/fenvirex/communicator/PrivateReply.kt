/*
 * Pairs a reply's id and text with the message target it answers.
 */
package org.fenvirex.communicator

data class PrivateReply(
    val id: String,
    val target: PrivateMessageTarget,
    val text: String,
)
