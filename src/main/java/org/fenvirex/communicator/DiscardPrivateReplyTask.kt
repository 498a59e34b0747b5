/*
 * Discards a private reply by its id, using a new PrivateMessageActions built on the activity.
 */
package org.fenvirex.communicator

suspend fun MainActivity.discardPrivateReplyTask(reply: PrivateReply) {
    PrivateMessageActions(this).discard(reply.id)
}
