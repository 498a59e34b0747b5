/*
 * Fetches one private reply by id; the result may be null.
 */
package org.fenvirex.communicator

suspend fun loadPrivateReply(activity: MainActivity, id: String): PrivateReply? =
    PrivateMessageActions(activity).get(id)
