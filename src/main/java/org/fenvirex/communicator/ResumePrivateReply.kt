/*
 * Puts a reply's text into the direct or group draft, waits for persistence, then discards the
 * stored reply.
 */
package org.fenvirex.communicator

import android.widget.Toast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resumePrivateReply(
    group: String?,
    activity: MainActivity,
    reply: PrivateReply
) {
    try {
        if (group == null) {
            activity.veilid.text(reply.text)
            // Throws into the catch below if the draft did not take the text.
            check(activity.veilid.messageText == reply.text)
            activity.veilid.awaitDraftPersistence()
        }
        else {
            activity.veilidGroups.text(reply.text)
            check(activity.veilidGroups.text == reply.text)
            activity.veilidGroups.awaitDraftPersistence()
        }

        // Runs only after persistence, so an earlier failure leaves the reply stored.
        withContext(Dispatchers.IO) {
            PrivateMessageActions(activity).discard(reply.id)
        }
        activity.privateReply = null
        activity.refreshConversationReplies()
    }
    catch (exception: CancellationException) {
        throw exception
    }
    catch (exception: Exception) {
        Toast.makeText(
            activity,
            R.string.conversation_text_kept,
            Toast.LENGTH_LONG
        ).show()
    }
}
