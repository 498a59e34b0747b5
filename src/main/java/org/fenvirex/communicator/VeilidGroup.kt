/*
 * Immutable snapshot of one group's title, epoch, membership flags, members and messages, with
 * reply permission off by default.
 */
package org.fenvirex.communicator

data class VeilidGroup(
    val id: String,
    val title: String,
    val epoch: Long,
    val joined: Boolean,
    val frozen: Boolean,
    val admin: Boolean,
    val members: List<VeilidGroupMember>,
    val messages: List<VeilidMessage>,
    val canReply: Boolean = false,
    val membershipHash: String = "",
)
