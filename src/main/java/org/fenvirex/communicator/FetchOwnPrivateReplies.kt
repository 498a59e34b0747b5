/*
 * Lists private replies for the identity in the current veilid state.
 */
package org.fenvirex.communicator

suspend fun fetchOwnPrivateReplies(activity: MainActivity): List<PrivateReply> {
    val actions = PrivateMessageActions(activity)
    return actions.replies(activity.veilid.state.identity)
}
