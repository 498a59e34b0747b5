/*
 * Keeps private-message alerts in step with app state. reconcile queues new arrivals per local
 * unread conversation and drops queued ones that are no longer unread or valid. It then keeps the
 * newest posted alert per conversation, cancels the rest, and finally posts the queued targets.
 * The constructor lambdas default to the system NotificationManager and PrivateMessageActions.
 * Posted alerts are tagged "private-<id>" with id 0, which lets posted() find them again and lets
 * targetId check the id that comes back through the open intent.
 */
package org.fenvirex.communicator

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.UUID

class PrivateMessageNotifications(
    private val context: Context,
    private val create: (PrivateMessageTarget) -> String = { PrivateMessageActions(context).create(it) },
    private val post: (String, Notification) -> Unit = { id, notification ->
        context.getSystemService(NotificationManager::class.java)
            ?.notify("private-$id", 0, notification)
    },
    private val allowed: () -> Boolean = {
        SmsAccess.notificationsAllowed(context) &&
            context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
    },
    private val active: () -> List<PrivatePostedAlert> = { posted(context) },
    private val lookup: () -> Map<String, PrivateMessageTarget> = {
        PrivateMessageActions(context).targets()
    },
    private val cancel: (String) -> Unit = { id ->
        context.getSystemService(NotificationManager::class.java)
            ?.cancel("private-$id", 0)
    },
) {
    // Keyed by local unread conversation key. A later arrival for the same conversation replaces
    // the queued target but keeps its place in insertion order.
    private val pending = linkedMapOf<String, PrivateMessageTarget>()
    // Set at the start of reconcile and cleared only on its last line, so an exception partway
    // through leaves needsRetry true.
    private var retry = false
    val needsRetry get() = retry || pending.isNotEmpty()

    // Serializes calls on one instance, so pending and retry are never changed by two reconciles
    // at once.
    @Synchronized
    fun reconcile(
        state: VeilidState?,
        unread: Set<String>,
        visible: String?,
        arrivals: List<PrivateMessageTarget> = emptyList(),
    ) {
        // An arrival whose route yields no local unread key is dropped rather than queued.
        arrivals.forEach { target ->
            localUnreadKey(target.route())?.let { pending[it] = target }
        }
        retry = true
        // With a null state, validity can't be checked, so queued targets are removed only when
        // their conversation is no longer unread.
        pending.entries.removeAll { (conversation, target) ->
            conversation !in unread || state != null && !valid(target, state)
        }
        val posted = active()
        // Target lookup is skipped when nothing is posted, since no ids would need resolving.
        val targets = if (posted.isEmpty()) emptyMap() else lookup()
        // Newest alert per conversation is kept; stale and duplicate alerts are cancelled.
        val current = linkedMapOf<String, PrivatePostedAlert>()
        // Sorted newest first with ids breaking ties. For example, alerts for conversation A
        // posted at 200 and 100 keep the 200 one and cancel the 100 one as a duplicate.
        posted.sortedWith(compareByDescending<PrivatePostedAlert> { it.postedAt }.thenBy { it.id })
            .forEach { notification ->
                val target = targets[notification.id]
                val conversation = target?.route()?.let { localUnreadKey(it) }
                if (
                    target != null &&
                    conversation != null &&
                    conversation in unread &&
                    conversation != visible &&
                    (state == null || valid(target, state)) &&
                    conversation !in current
                ) {
                    current[conversation] = notification
                } else {
                    // Cancels alerts with no known target, for read or currently visible
                    // conversations, or whose message is no longer a valid unread arrival.
                    cancel(notification.id)
                }
            }
        // When notifications are not allowed, the queue is discarded rather than kept for a later
        // attempt.
        if (!allowed()) {
            pending.clear()
        } else if (state != null) {
            // Iterates a copy because entries are removed inside the loop. A skipped visible
            // conversation stays queued, which keeps needsRetry true.
            pending.toMap().forEach { (conversation, target) ->
                if (conversation == visible) return@forEach
                val id = create(target)
                post(id, notification(id))
                pending.remove(conversation)
                // The new alert replaces any older one kept for the same conversation, unless
                // create returned that same id.
                current[conversation]?.takeIf { it.id != id }?.let { cancel(it.id) }
            }
        }
        retry = false
    }

    // Valid only if the target is current and its event is found as a local unread arrival in the
    // matching contact (same contact and identity) or group. A missing contact or group gives
    // false.
    private fun valid(target: PrivateMessageTarget, state: VeilidState) =
        target.isCurrent(state) &&
            (if (target.group == null) {
                state.contacts.firstOrNull {
                    it.id == target.contact && it.identity == target.identity
                }?.messages
            } else {
                state.groups.firstOrNull { it.id == target.group }?.messages
            })?.any { it.id == target.event && isLocalUnreadArrival(it) } == true

    internal fun notification(id: String): Notification {
        MessageAlertChannels.ensure(context, MessageAlertChannel.PRIVATE)
        val open = open(context, id)
        // Mutable on API 31+ so RemoteInput can add the reply text. The per-id data URI keeps each
        // reply PendingIntent distinct even though every one uses request code 0.
        val reply = android.app.PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, PrivateMessageReplyReceiver::class.java)
                .setAction(replyAction)
                .setData(Uri.Builder().scheme("communicator-private-reply").authority("target").appendPath(id).build())
                .putExtra("target_id", id),
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.app.PendingIntent.FLAG_MUTABLE else 0) or
                android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val action = Notification.Action.Builder(
            null,
            context.getString(R.string.m8_reply),
            reply,
        )
            .addRemoteInput(RemoteInput.Builder(replyText).setLabel(context.getString(R.string.m8_reply)).build())
            .setAllowGeneratedReplies(false)
        // On API 31+, sending a reply from this action requires the device to be unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) action.setAuthenticationRequired(true)
        // Shown in place of the full alert where the VISIBILITY_PRIVATE content is hidden, such as
        // on a secure lock screen.
        val publicVersion = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.m8_alert_title))
            .setContentText(context.getString(R.string.m8_hidden))
            .build()
        val style = Notification.MessagingStyle(context.getString(R.string.sms_notification_you))
            .addMessage(
                context.getString(R.string.m8_hidden),
                System.currentTimeMillis(),
                context.getString(R.string.m8_alert_title),
            )
        return Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.m8_alert_title))
            .setContentText(context.getString(R.string.m8_hidden))
            .setStyle(style)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(open)
            .addAction(action.build())
            .setAutoCancel(true)
            .build()
    }

    companion object {
        private const val channel = "private-messages-m8"
        const val openAction = "org.fenvirex.communicator.OPEN_PRIVATE_TARGET"
        const val replyAction = "org.fenvirex.communicator.CAPTURE_PRIVATE_REPLY"
        const val replyText = "private_reply"

        // Alerts are tagged "private-<uuid>" with id 0 on the private channel.
        fun posted(context: Context): List<PrivatePostedAlert> =
            context.getSystemService(NotificationManager::class.java)?.activeNotifications
                .orEmpty()
                .filter { notification ->
                    notification.id == 0 &&
                        notification.notification.channelId == channel &&
                        notification.tag?.startsWith("private-") == true
                }
                .mapNotNull { notification ->
                    notification.tag?.removePrefix("private-")?.let {
                        // The round-trip accepts only canonical lowercase UUID text, so an
                        // uppercase tag is skipped.
                        if (runCatching { UUID.fromString(it).toString() == it }
                                .getOrDefault(false)
                        ) {
                            PrivatePostedAlert(it, notification.postTime)
                        } else {
                            null
                        }
                    }
                }

        /**
         * Immutable, and distinct per id through the data URI, like the reply intent.
         */
        fun open(context: Context, id: String) = android.app.PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setAction(openAction)
                .setData(Uri.Builder().scheme("communicator-private-open").authority("target").appendPath(id).build())
                .putExtra("target_id", id),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
        /**
         * Returns the id only when the extra, action, scheme, authority and single path segment
         * all agree and the id is a canonical UUID. Any exception gives null.
         */
        fun targetId(intent: Intent): String? = runCatching {
            val id = intent.getStringExtra("target_id")
            if (
                id != null &&
                intent.action == openAction &&
                intent.data?.let {
                    it.scheme == "communicator-private-open" &&
                        it.authority == "target" &&
                        it.pathSegments == listOf(id)
                } == true &&
                runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
            ) {
                id
            } else {
                null
            }
        }.getOrNull()
    }
}
