/*
 * Lists private replies for any given owner via PrivateMessageActions.
 */
package org.fenvirex.communicator

suspend fun findPrivateReplies(activity: MainActivity, owner: String): List<PrivateReply> =
    PrivateMessageActions(activity).replies(owner)
