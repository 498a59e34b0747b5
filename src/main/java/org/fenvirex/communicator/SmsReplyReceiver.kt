package org.fenvirex.communicator

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes a reply typed into an SMS notification. The text is staged for review in the app and
 * announced by a notification; it is never sent from here.
 */
class SmsReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsNotifications.ACTION_REPLY) return
        val target = intent.getStringExtra("target_id") ?: return
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(SmsNotifications.REPLY_TEXT)?.toString() ?: return
        val result = goAsync()
        SmsWorkers.io.execute {
            try {
                val id = SmsActions(context).remoteReply(target, text)
                SmsNotifications(context).pendingReview(id)
            } catch (_: Exception) {
                runCatching { SmsNotifications(context).failure() }
            } finally {
                result.finish()
            }
        }
    }
}
