/*
 * One group member, identified by identity and device, with an optional display name.
 */
package org.fenvirex.communicator

data class VeilidGroupMember(val identity: String, val device: String, val name: String = "")
