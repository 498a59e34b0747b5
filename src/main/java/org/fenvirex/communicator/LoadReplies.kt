/*
 * Fetches private replies for veilid.state.identity through a new PrivateMessageActions bound to
 * this activity.
 */
package org.fenvirex.communicator

private suspend fun MainActivity.loadReplies(): List<PrivateReply> = PrivateMessageActions(this).replies(veilid.state.identity)
