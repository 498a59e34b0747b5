/*
 * Groups a string id with a thread id, address and subscription id.
 */
package org.fenvirex.communicator

data class SmsTarget(
    val id: String,
    val threadId: Long,
    val address: String,
    val subscriptionId: Int,
)
