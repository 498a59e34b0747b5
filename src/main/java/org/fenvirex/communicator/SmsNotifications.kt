/*
 * Posts Android notifications for arrived SMS messages, failures, MMS notices and items awaiting
 * review. Every public path first checks allowed(), then builds on base(), which ensures the
 * channel and sets private visibility with a generic public version. Incoming messages are grouped
 * by thread, and each thread gets one notification built from fixed string resources rather than
 * message text. That notification carries a reply action whose target token comes from SmsActions.
 * Taps on any notification open MainActivity through openIntent or showNotice.
 */
package org.fenvirex.communicator

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONException

internal class SmsNotifications(
    private val context: Context,
) {
    /**
     * A null system service fails construction with IllegalStateException, so every later call can
     * use manager without checks.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)
        ?: error("Required value was null.")

    @Throws(JSONException::class)
    fun incoming(ids: List<Long>) {
        if (!allowed()) return
        // All provider messages are read and then filtered. Ids with no matching message are
        // dropped, so an empty or unmatched list posts nothing.
        val arrived = SmsProvider(context).readMessages().filter { it.id in ids }
        arrived.groupBy(SmsMessage::threadId).forEach { (threadId, messages) ->
            val latest = messages.maxByOrNull(SmsMessage::dateMillis) ?: return@forEach
            // The token for the newest message in the thread is used by both the tap intent and
            // the reply intent, so both point at the same target.
            val token = SmsActions(context).createTarget(latest)
            val style = Notification.MessagingStyle(text(R.string.sms_notification_you))
                .setConversationTitle(text(R.string.sms_notification_title))
                .addMessage(text(R.string.sms_notification_new_message), latest.dateMillis, text(R.string.sms_notification_title))
            val notification = base()
                .setStyle(style)
                .setContentIntent(openIntent(token, review = false))
                .setContentTitle(text(R.string.sms_notification_title))
                .setContentText(text(R.string.sms_notification_content_hidden))
            val input = RemoteInput.Builder(REPLY_TEXT)
                .setLabel(text(R.string.sms_notification_reply_label))
                .build()
            val reply = Intent(ACTION_REPLY)
                .setComponent(ComponentName(context, "org.fenvirex.communicator.SmsReplyReceiver"))
                .setData(Uri.Builder().scheme("communicator-sms-reply")
                    .authority("target").appendPath(token).build())
                .putExtra("target_id", token)
            // From Android S on, the reply PendingIntent must be explicitly mutable so the system
            // can insert the RemoteInput text. Before S, 0 leaves it mutable by default.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
            val replyIntent = PendingIntent.getBroadcast(
                context,
                0,
                reply,
                PendingIntent.FLAG_UPDATE_CURRENT or mutable,
            )
            val action = Notification.Action.Builder(
                null,
                text(R.string.sms_notification_reply_action),
                replyIntent,
            )
                .addRemoteInput(input)
                .setAllowGeneratedReplies(false)
            // The device must be unlocked before the reply broadcast fires. This API exists only
            // from Android S.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) action.setAuthenticationRequired(true)
            notification.addAction(action.build())
            // The tag holds the thread id and the id is always 0, so a later arrival in the same
            // thread replaces that thread's notification instead of stacking.
            manager.notify("sms-thread-$threadId", 0, notification.build())
        }
    }

    fun failure() = showNotice(
        "sms-attention",
        text(R.string.sms_notification_attention_title),
        text(R.string.sms_notification_attention_body),
    )

    fun unsupportedMms() = showNotice(
        "mms-pending",
        text(R.string.sms_notification_mms_title),
        text(R.string.sms_notification_mms_body),
    )

    /**
     * This shares the "mms-pending" tag with unsupportedMms, so whichever is posted last replaces
     * the other.
     */
    fun pendingMms() = showNotice(
        "mms-pending",
        text(R.string.mms_transport),
        text(R.string.mms_notice_redacted),
    )

    fun pendingReview(id: String) {
        if (!allowed()) return
        manager.notify(
            "sms-review-$id",
            0,
            base().setContentTitle(text(R.string.sms_notification_review_title))
                .setContentText(text(R.string.sms_notification_review_body))
                .setContentIntent(openIntent(id, review = true)).build(),
        )
    }

    /**
     * These intents carry no data, so all notices share one PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes it.
     */
    private fun showNotice(tag: String, title: String, text: String) {
        if (!allowed()) return
        manager.notify(
            tag,
            0,
            base().setContentTitle(title).setContentText(text)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, MainActivity::class.java)
                            .setAction("org.fenvirex.communicator.OPEN_SMS"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).build(),
        )
    }

    /**
     * The authority and path keep review and thread intents, and each id, distinct despite the
     * shared request code 0.
     */
    private fun openIntent(id: String, review: Boolean): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java)
            .setAction(
                if (review) {
                    "org.fenvirex.communicator.OPEN_SMS_REVIEW"
                } else {
                    "org.fenvirex.communicator.OPEN_SMS"
                },
            )
            .setData(Uri.Builder().scheme("communicator-sms-open")
                .authority(if (review) "review" else "thread").appendPath(id).build())
            .putExtra(if (review) "review_id" else "open_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    internal fun base(): Notification.Builder {
        // The channel must exist before a notification is posted on channelId.
        MessageAlertChannels.ensure(context, MessageAlertChannel.SMS)
        // The lock screen shows this version in place of the private notification.
        val publicVersion = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(text(R.string.app_name))
            .setContentText(text(R.string.sms_notification_public_body))
            .build()
        return Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Turns off system-suggested replies and actions. The call exists only from
                    // Android Q.
                    setAllowSystemGeneratedContextualActions(false)
                }
            }
    }

    /**
     * Posting requires both the app's own setting and the system-level notification permission.
     */
    private fun allowed() = SmsAccess.notificationsAllowed(context) &&
        manager.areNotificationsEnabled()

    private fun text(id: Int) = context.getString(id)
    companion object {
        const val ACTION_REPLY = "org.fenvirex.communicator.action.SMS_REPLY_REVIEW"
        const val REPLY_TEXT = "carrier_reply"
        private const val channelId = "carrier-sms"
    }
}
