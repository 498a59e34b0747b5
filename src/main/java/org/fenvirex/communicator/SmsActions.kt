/*
 * Keeps SMS user actions in three prefixed stores: reviews hold staged reply drafts, targets hold
 * thread, address and subscription records under UUID ids, and pending holds carrier notices saved
 * by preserve. Every non-private method runs under one lock. The lock lives in the companion
 * object, so all instances share it whatever their prefix. Review and target entries are
 * revalidated on each read, and one invalid entry makes the reading call throw. remoteReply
 * resolves a target to an address and then calls stageReview, while recoverOwnedSms replays saved
 * failure notices and removes each one that is received.
 */
package org.fenvirex.communicator

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Local SMS user actions kept as validated local state. */
class SmsActions @JvmOverloads constructor(
    private val context: Context,
    prefix: String = "sms-actions",
) {
    /**
     * Targets reuse the Draft record, but their body holds JSON with version, threadId and
     * subscriptionId instead of message text.
     */
    private val reviews = DraftStore(context, "$prefix-reviews")
    private val targets = DraftStore(context, "$prefix-targets")
    private val pending = SmsPendingStore(context, "$prefix-pending")

    /**
     * Sorted newest first by updatedAt; throws if any stored review fails readReviews validation.
     */
    fun reviewDrafts(): List<Draft> = synchronized(lock) { readReviews().sortedByDescending { it.updatedAt } }

    fun review(id: String): Draft? = synchronized(lock) {
        if (!validId(id)) null else readReviews().firstOrNull { it.id == id }
    }

    fun deleteReview(id: String): Unit = synchronized(lock) {
        // A non-canonical id throws here, whereas review returns null for the same input.
        require(validId(id))
        val current = readReviews()
        // An unknown id is a no-op and leaves storage and notifications untouched.
        if (current.none { it.id == id }) return@synchronized
        val remaining = current.filterNot { it.id == id }
        reviews.save(remaining)
        // The review is already removed, so a missing service or a failed cancel of tag
        // sms-review-id, id 0, is ignored.
        runCatching { context.getSystemService(NotificationManager::class.java)?.cancel("sms-review-$id", 0) }
    }

    fun openThread(id: String): Long? = synchronized(lock) {
        // With writable = false only the role and read access are checked, so send access and a
        // matching active subscription are not required to open a thread.
        target(id)?.takeIf { freshTarget(it, writable = false) }?.threadId
    }

    fun pendingCount(): Int = synchronized(lock) { pending.load().length() }

    fun recoverSms(): Int = synchronized(lock) {
        val access = SmsAccess.snapshot(context)
        check(access.roleHeld && access.canRead && access.canReceive) {
            "Recovering carrier SMS requires the SMS role and receive/read permissions."
        }
        recoverOwnedSms { SmsCore(context).receiveRecovered(it) }
    }

    /**
     * Retries pending SMS_FAILURE notices through [receive] and removes those that were
     * received; other notices are left in place.
     */
    internal fun recoverOwnedSms(receive: (Intent) -> List<Long>): Int = synchronized(lock) {
        // Example: for notices [failure A, MMS notice B], A is received and removed, index stays 0
        // and now points at B, B is skipped, the loop ends and 1 is returned.
        var notices = pending.load(); var recovered = 0
        var index = 0
        while (index < notices.length()) {
            val item = notices.getJSONObject(index)
            if (item.getString("kind") == "SMS_FAILURE") {
                // Any exception or failed require in here marks only this notice as failed; it
                // stays stored and the loop moves on.
                val result = runCatching {
                    val pdus = item.getJSONArray("pdus")
                    // Bounds mirror preserve: 1 to 100 PDUs totalling at most 262144 decoded
                    // bytes, so an entry saved with no PDUs never passes.
                    require(pdus.length() in 1..100)
                    val bytes = (0 until pdus.length()).map { Base64.decode(pdus.getString(it), Base64.NO_WRAP) }
                    require(bytes.sumOf { it.size } in 1..262144)
                    val format = item.getString("format")
                    require(format in setOf("3gpp", "3gpp2"))
                    val intent = Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                        .putExtra("format", format)
                        .putExtra("subscription", item.getLong("subscription"))
                        .putExtra("pdus", bytes.toTypedArray())
                    // An empty result counts as failure, so the notice is retried on a later call.
                    require(receive(intent).isNotEmpty())
                }
                if (result.isSuccess) {
                    // The removed entry's index now holds the next notice, so the index stays.
                    notices = JSONArray(notices.toString()); notices.remove(index); pending.save(notices); recovered += 1
                    continue
                }
            }
            index += 1
        }
        recovered
    }

    @Throws(JSONException::class)
    internal fun createTarget(message: SmsMessage): String = synchronized(lock) {
        require(message.threadId > 0 && message.address.length in 1..256)
        val id = UUID.randomUUID().toString()
        val existing = targets.load()
        // Every stored target is decoded first, so an invalid record throws before anything is
        // saved.
        existing.forEach { decodeTarget(it) }
        val payload = JSONObject().put("version", 1).put("threadId", message.threadId)
            .put("subscriptionId", message.subscriptionId).toString()
        // With 100 records stored, adding one drops the oldest inserted.
        targets.save((existing + Draft(id, message.address, payload, DraftTransport.SMS_MMS, System.currentTimeMillis())).takeLast(100))
        id
    }

    internal fun stageReview(address: String, body: String): String = synchronized(lock) {
        // An empty address is allowed; remoteReply relies on this to stage text without a
        // recipient.
        require(address.length <= 256 && body.length <= 16000 &&
            Charsets.UTF_8.newEncoder().canEncode(address) && Charsets.UTF_8.newEncoder().canEncode(body))
        val existing = readReviews()
        // Full storage throws instead of evicting: at 99 reviews one more fits, at 100 none does.
        check(existing.size < 100) {
            "Private carrier review storage is full. Existing reviews have been kept."
        }
        val id = UUID.randomUUID().toString()
        reviews.save(existing + Draft(id, address, body, DraftTransport.SMS_MMS, System.currentTimeMillis()))
        id
    }

    internal fun remoteReply(id: String, text: String): String = synchronized(lock) {
        require(text.isNotBlank() && text.length <= 16000 &&
            Charsets.UTF_8.newEncoder().canEncode(text))
        val target = target(id)
        val locked = context.getSystemService(KeyguardManager::class.java)?.isDeviceLocked ?: true
        // A locked device, a missing KeyguardManager, an unknown id or a target failing the full
        // freshness check still stages the text, but with an empty address.
        val address = if (locked || target == null || !freshTarget(target)) "" else target.address
        stageReview(address, text)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    internal fun preserve(intent: Intent, kind: String): Unit = synchronized(lock) {
        require(kind == "SMS_FAILURE" || kind == "MMS_NOTICE")
        val item = JSONObject().put("kind", kind).put("action", intent.action.orEmpty())
            .put("subscription", (intent.extras?.get("subscription") as? Number)?.toLong() ?: -1L)
            .put("format", intent.getStringExtra("format") ?: JSONObject.NULL)
        if (kind == "SMS_FAILURE") {
            val pdus = (intent.extras?.get("pdus") as? Array<*>)?.map {
                // A non-byte-array element throws; a missing pdus extra becomes an empty list.
                it as? ByteArray ?: error("Invalid recovery PDU.")
            }.orEmpty()
            require(pdus.size <= 100 && pdus.sumOf { it.size } <= 262144)
            item.put("pdus", JSONArray().apply {
                pdus.forEach { put(Base64.encodeToString(it, Base64.NO_WRAP)) }
            })
        } else {
            val data = intent.getByteArrayExtra("data") ?: ByteArray(0)
            val header = intent.getByteArrayExtra("header") ?: ByteArray(0)
            require(data.size + header.size <= 262144)
            item.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
                .put("header", Base64.encodeToString(header, Base64.NO_WRAP))
                .put("transactionId", intent.getIntExtra("transactionId", -1))
                .put("pduType", intent.getIntExtra("pduType", -1))
        }
        val current = pending.load()
        // The hash covers the item before id, received and fingerprint are added, so identical
        // intents match; and 255 renders byte -1 as ff rather than ffffffff.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(item.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        var duplicate = false
        for (index in 0 until current.length()) {
            if (current.getJSONObject(index).getString("fingerprint") == fingerprint) { duplicate = true; break }
        }
        // Duplicates are dropped silently, even when storage is full, because the capacity check
        // runs only for new entries.
        if (!duplicate) {
            item.put("id", UUID.randomUUID().toString()).put("received", System.currentTimeMillis()).put("fingerprint", fingerprint)
            // At 32 stored notices a new distinct one throws and the existing ones are kept.
            check(current.length() < 32) {
                "Pending carrier recovery storage is full. Existing notices have been kept."
            }
            pending.save(current.put(item))
        }
    }

    private fun target(id: String): SmsTarget? {
        if (!validId(id)) return null
        // All stored targets are decoded, so one invalid record makes lookup of any id throw.
        return targets.load().map { decodeTarget(it) }.firstOrNull { it.id == id }
    }

    private fun readReviews(): List<Draft> {
        val stored = reviews.load()
        if (stored.isEmpty()) return stored
        return stored.also {
            // Every review needs SMS_MMS transport and a UTF-8 encodable recipient and body, or
            // the whole read throws.
            require(it.all { it.transport == DraftTransport.SMS_MMS &&
                Charsets.UTF_8.newEncoder().canEncode(it.recipient) &&
                Charsets.UTF_8.newEncoder().canEncode(it.body) })
        }
    }

    private fun decodeTarget(draft: Draft): SmsTarget {
        require(draft.transport == DraftTransport.SMS_MMS && draft.recipient.length in 1..256)
        val json = JSONObject(draft.body)
        require(json.getInt("version") == 1 && json.getLong("threadId") > 0 &&
            json.getInt("subscriptionId") >= -1)
        return SmsTarget(draft.id, json.getLong("threadId"), draft.recipient, json.getInt("subscriptionId"))
    }

    private fun freshTarget(target: SmsTarget, writable: Boolean = true): Boolean {
        val state = SmsAccess.snapshot(context)
        if (!state.roleHeld || !state.canRead) return false
        // For writable use, send and receive access are also needed, plus an active subscription
        // whose id matches the stored one.
        if (writable && (!state.canSend || !state.canReceive || state.subscriptions.isEmpty() ||
                state.subscriptions.none { it.id == target.subscriptionId })) return false
        // A target is fresh only while the provider still returns a message with the same thread,
        // address and subscription.
        return SmsProvider(context).readMessages().any {
            it.threadId == target.threadId && it.address == target.address &&
                it.subscriptionId == target.subscriptionId
        }
    }

    private companion object {
        val lock = Any()
        /**
         * Only ids whose UUID round trip gives back the exact string are accepted, so uppercase or
         * unpadded forms fail.
         */
        fun validId(id: String) = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
    }
}
