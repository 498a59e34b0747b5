/*
 * Discards a private reply by its id through a fresh PrivateMessageActions.
 */
package org.fenvirex.communicator

suspend fun discardPrivateReply(activity: MainActivity, reply: PrivateReply) {
    PrivateMessageActions(activity).discard(reply.id)
}
