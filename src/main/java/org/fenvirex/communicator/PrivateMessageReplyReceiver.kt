/*
 * Checks that a broadcast is a private inline reply, then passes its text to
 * PrivateMessageActions.capture on an IO coroutine, keeping the broadcast open with goAsync until
 * that work ends.
 */
package org.fenvirex.communicator

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PrivateMessageReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "org.fenvirex.communicator.CAPTURE_PRIVATE_REPLY" ||
            intent.data?.scheme != "communicator-private-reply") return
        // The target id must match the last path segment of the reply URI.
        val targetId = intent.getStringExtra("target_id")
            ?.takeIf { intent.data?.lastPathSegment == it } ?: return
        val remote = RemoteInput.getResultsFromIntent(intent) ?: return
        // Blank text or text over 8000 characters is dropped silently, with no capture attempt.
        val text = remote.getCharSequence("private_reply")
            ?.toString()?.takeIf { it.isNotBlank() && it.length <= 8000 } ?: return
        // goAsync lets onReceive return while the coroutine runs; finish in the finally block
        // releases the broadcast on success or failure.
        val pending = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                PrivateMessageActions(context).capture(targetId, text)
            } catch (e: Exception) {
            } finally {
                pending.finish()
                scope.cancel()
            }
        }
    }
}
