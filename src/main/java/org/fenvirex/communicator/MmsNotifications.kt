package org.fenvirex.communicator

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal class MmsNotifications(
    private val context: Context,
    private val storeName: String = "carrier-mms-notification-targets",
    private val tagPrefix: String = "sms-thread-",
) {
    private val manager = checkNotNull(context.getSystemService(NotificationManager::class.java))
    private val provider = MmsProvider(context)
    private val store = DraftStore(context, storeName)

    internal fun target(message: SmsMessage): String = synchronized(lock) {
        require(message.threadId > 0 && message.mms != null)
        val drafts = store.load()
        drafts.forEach(::decode)
        val fingerprint = JSONObject()
            .put("version", 1)
            .put("thread", message.threadId)
            .put("provider", message.mms!!.id)
            .put("sub", message.subscriptionId)
            .put("address", hash(message.address))
            .put("message", hash("${message.id}:${message.dateMillis}:${message.subscriptionId}"))
            .toString()
        // An existing target matches when its body equals the fingerprint, ignoring the dismissed flag.
        drafts.firstOrNull {
            JSONObject(it.body).apply { remove("dismissed") }.toString() == fingerprint
        }?.id ?: UUID.randomUUID().toString().also { id ->
            store.save((drafts + Draft(
                id,
                "MMS notification",
                fingerprint,
                DraftTransport.SMS_MMS,
                System.currentTimeMillis(),
            )).takeLast(100))
        }
    }

    fun open(id: String): SmsThread? = synchronized(lock) {
        if (runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) {
            val access = SmsAccess.snapshot(context)
            if (access.roleHeld && access.canRead) {
                val drafts = store.load()
                drafts.forEach(::decode)
                drafts.singleOrNull { it.id == id }?.let { draft ->
                    val value = decode(draft)
                    val messages = SmsProvider(context).readMessages()
                    val source = messages.singleOrNull {
                        it.mms?.id == value.getLong("provider") &&
                            it.threadId == value.getLong("thread") &&
                            it.subscriptionId == value.getInt("sub") &&
                            hash(it.address) == value.getString("address")
                    } ?: return null
                    SmsThread(
                        source.threadId,
                        source.address,
                        messages.filter { it.threadId == source.threadId }.sortedBy { it.dateMillis },
                    )
                }
            } else null
        } else null
    }

    private fun decode(draft: Draft): JSONObject {
        require(draft.transport == DraftTransport.SMS_MMS && draft.recipient == "MMS notification")
        val value = JSONObject(draft.body)
        require(
            value.getInt("version") == 1 &&
                value.getLong("thread") > 0 &&
                value.getLong("provider") > 0 &&
                value.getInt("sub") >= -1 &&
                value.getString("address").matches(Regex("[a-f0-9]{64}")) &&
                value.getString("message").matches(Regex("[a-f0-9]{64}")) &&
                (!value.has("dismissed") || value.get("dismissed") is Boolean),
        )
        return value
    }

    @Throws(JSONException::class)
    internal fun dismiss(id: String, fingerprint: String): Unit = synchronized(lock) {
        if (runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) &&
            fingerprint.matches(Regex("[a-f0-9]{64}"))
        ) {
            val drafts = store.load()
            drafts.forEach(::decode)
            val draft = drafts.singleOrNull { it.id == id } ?: return
            val value = decode(draft)
            if (value.getString("message") != fingerprint) return
            store.save(drafts.map { if (it.id == id) it.copy(body = value.put("dismissed", true).toString()) else it })
            val tag = "$tagPrefix${value.getLong("thread")}"
            manager.activeNotifications
                .filter { it.tag == tag && it.notification.extras.getString(FINGERPRINT) == fingerprint }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }

    fun reconcile(arrivals: Set<Long> = emptySet()) {
        synchronized(lock) {
            val existing = manager.activeNotifications
                .filter { it.tag?.startsWith(tagPrefix) == true && it.notification.extras.getBoolean(MARKER) }
            val access = SmsAccess.snapshot(context)
            if (!access.roleHeld || !access.canRead || !SmsAccess.notificationsAllowed(context) ||
                !manager.areNotificationsEnabled()
            ) {
                existing.forEach { manager.cancel(it.tag, it.id) }
                return
            }
            val latest = provider.read().groupBy { it.threadId }
                .filterValues { it.any { message -> message.mms != null } }
                .mapNotNull { (threadId, messages) ->
                    if (CarrierReadState.isVisible(threadId)) return@mapNotNull null
                    messages.filter { !it.read && it.type == Telephony.Mms.MESSAGE_BOX_INBOX }.maxByOrNull { it.dateMillis }?.let { threadId to it }
                }
                .toMap()
            existing.filter { it.tag?.removePrefix(tagPrefix)?.toLongOrNull()?.let(latest::containsKey) != true }
                .forEach { manager.cancel(it.tag, it.id) }
            latest.forEach { (threadId, message) ->
                val fingerprint = hash("${message.id}:${message.dateMillis}:${message.subscriptionId}")
                val tag = "$tagPrefix$threadId"
                if (existing.any { it.tag == tag && it.notification.extras.getString(FINGERPRINT) == fingerprint }) return@forEach
                MessageAlertChannels.ensure(context, MessageAlertChannel.SMS)
                val id = target(message)
                val draft = store.load().single { it.id == id }
                if (decode(draft).optBoolean("dismissed", false)) return@forEach
                val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java)
                    .setAction(OPEN)
                    .setData(Uri.parse("fenvirex-mms-open://thread/$id"))
                    .putExtra("open_id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val delete = PendingIntent.getBroadcast(context, 0, Intent(context, MmsDismissReceiver::class.java)
                    .setAction(DISMISS)
                    .setData(Uri.parse("fenvirex-mms-dismiss://notice/$id"))
                    .putExtra("fingerprint", fingerprint),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val style = NotificationCompat.MessagingStyle(context.getString(R.string.sms_notification_you))
                    .setConversationTitle(context.getString(R.string.mms_notification_title))
                    .setGroupConversation((message.mms?.recipients?.size ?: 0) > 1)
                    .addMessage(context.getString(R.string.mms_notification_new_message), message.dateMillis, context.getString(R.string.mms_notification_title))
                val publicVersion = NotificationCompat.Builder(context, "carrier-sms")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.sms_notification_public_body))
                    .build()
                val notification = NotificationCompat.Builder(context, "carrier-sms")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(style)
                    .setContentTitle(context.getString(R.string.mms_notification_title))
                    .setContentText(context.getString(R.string.sms_notification_content_hidden))
                    .setContentIntent(open)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion)
                    .setAutoCancel(true)
                    .setDeleteIntent(delete)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAllowSystemGeneratedContextualActions(false)
                    .setSilent(message.id !in arrivals)
                    .setOnlyAlertOnce(message.id !in arrivals)
                    .addExtras(Bundle().apply {
                        putBoolean(MARKER, true)
                        putString(FINGERPRINT, fingerprint)
                    })
                    .build()
                manager.notify(tag, 0, notification)
            }
        }
    }

    companion object {
        const val OPEN = "org.fenvirex.communicator.OPEN_MMS"
        const val DISMISS = "org.fenvirex.communicator.DISMISS_MMS_NOTICE"
        private const val MARKER = "org.fenvirex.mms.notice"
        private const val FINGERPRINT = "org.fenvirex.mms.fingerprint"
        private val lock = Any()
        private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
