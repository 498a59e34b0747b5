/*
 * Reads and writes MMS rows in the platform Telephony provider and turns them into SmsMessage
 * items for the message list. read takes up to limit rows, newest first, and looks up each row's
 * addr and part tables. It reuses cached items whose key columns are unchanged and gives each item
 * a negated id. persist stores a decoded message as a draft tagged with a local transaction id,
 * then moves it to its final box; sent, markRead and delete change existing rows. Each of these
 * writers checks access first and clears the shared cache when it succeeds. mmsReplyParticipants
 * picks reply recipients and the flag that mmsGroupReplyAddress later reads.
 */
package org.fenvirex.communicator

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.provider.Telephony
import android.telephony.TelephonyManager

class MmsProvider(private val context: Context) {
    /**
     * Maps a positive MMS row id to the change key built in read and the item built from it; every
     * access is synchronized on this map.
     */
    private val cached = mutableMapOf<Long, Pair<String, SmsMessage>>()
    /**
     * Set by read when it stopped at its limit with more matching rows left in the cursor; cleared
     * at the start of read and by invalidate.
     */
    var limited: Boolean = false
        private set

    private val resolver get() = context.contentResolver

    fun invalidate() = synchronized(cached) { cached.clear(); limited = false }

    /**
     * Returns null when role or read access is missing, the service is absent, or the lookup
     * throws; otherwise the line number passed through phoneDisplayKey.
     */
    private fun ownNumber(sub: Int): String? = try {
        val state = SmsAccess.snapshot(context)
        if (!state.roleHeld || !state.canRead) null
        else context.getSystemService(TelephonyManager::class.java)
            ?.createForSubscriptionId(sub)?.line1Number?.let(::phoneDisplayKey)
    } catch (_: Exception) { null }

    fun read(limit: Int = 200): List<SmsMessage> {
        limited = false
        val state = SmsAccess.snapshot(context)
        // Without access the cache is dropped as well, so stale items cannot be served once access
        // returns.
        if (!state.roleHeld || !state.canRead) { invalidate(); return emptyList() }
        val out = ArrayList<SmsMessage>()
        resolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(BaseColumns._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ, Telephony.Mms.SUBSCRIPTION_ID, Telephony.Mms.MESSAGE_TYPE),
            "${Telephony.Mms.MESSAGE_TYPE} IN (128,132) AND ${Telephony.Mms.MESSAGE_BOX} IN (${Telephony.Mms.MESSAGE_BOX_INBOX},${Telephony.Mms.MESSAGE_BOX_SENT},${Telephony.Mms.MESSAGE_BOX_OUTBOX},${Telephony.Mms.MESSAGE_BOX_FAILED})",
            null,
            "${Telephony.Mms.DATE} DESC, ${BaseColumns._ID} DESC",
        )?.use { c ->
            repeat(limit) {
                // Leaving use here ends the whole scan, so rows past the end are never counted
                // toward limit.
                if (!c.moveToNext()) return@use
                val id = c.getLong(0); val thread = c.getLong(1); val date = c.getLong(2)
                val box = c.getInt(3); val read = c.getInt(4) != 0; val sub = c.getInt(5)
                // Dates are in seconds; the upper bound keeps the millisecond conversion from overflowing.
                if (id <= 0L || thread <= 0L || date !in 0L until 9_223_372_036_854_776L) return@repeat
                // Any change to these columns invalidates the cached message for this row.
                val key = "$thread:$date:$box:$read:$sub"
                // On a hit the addr and part queries are skipped entirely.
                val cachedValue = synchronized(cached) { cached[id] }
                if (cachedValue != null && cachedValue.first == key) { out += cachedValue.second; return@repeat }
                val from = ArrayList<String>(); val to = ArrayList<String>()
                resolver.query(Uri.parse("content://mms/$id/addr"), arrayOf("address", Telephony.Mms.Addr.TYPE), null, null, null)?.use { addr ->
                    while (addr.moveToNext()) {
                        // Anything from "/TYPE=" onward is cut off, and addresses that
                        // phoneDisplayKey rejects are skipped.
                        val raw = (addr.getString(0).orEmpty()).substringBefore("/TYPE=")
                        val address = phoneDisplayKey(raw) ?: continue
                        // 137 = FROM, 151 = TO, 130 = CC
                        when (addr.getInt(1)) { 137 -> from.add(address); 151, 130 -> to.add(address) }
                    }
                }
                val own = ownNumber(sub)
                // Every box the query allows other than inbox (sent, outbox, failed) counts as
                // outgoing.
                val outgoing = box != Telephony.Mms.MESSAGE_BOX_INBOX
                val (participants, spoofedSender) = mmsReplyParticipants(from, to, own)
                // Outgoing rows list only the TO and CC addresses; incoming rows use the reply
                // set, which includes the sender.
                val recipients = if (outgoing) to.distinct().sorted() else participants
                // Rows with no usable recipient or more than 20 are left out of the result and the
                // cache.
                if (recipients.isEmpty() || recipients.size > 20) return@repeat
                val parts = ArrayList<Pair<Long, String>>()
                val text = StringBuilder()
                resolver.query(Uri.parse("content://mms/$id/part"), arrayOf(BaseColumns._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT), null, null, "${Telephony.Mms.Part.SEQ} ASC")?.use { p ->
                    repeat(MmsCodec.MAX_PARTS) { if (!p.moveToNext()) return@use
                        val contentType = p.getString(1).orEmpty()
                        // Text parts are joined with newlines and capped near 16_000 chars, e.g.
                        // at length 15_990 only 10 more chars are taken.
                        if (contentType == "text/plain") { if (text.isNotEmpty()) text.append('\n'); text.append(p.getString(2).orEmpty().take((16_000 - text.length).coerceAtLeast(0))) }
                        else if (contentType in MmsCodec.mediaTypes) parts += p.getLong(0) to contentType
                    }
                }
                // MMS ids are negated so they never collide with SMS ids.
                val item = SmsMessage(
                    id = -id,
                    threadId = thread,
                    address = recipients.joinToString(";"),
                    body = text.toString().ifEmpty { context.getString(R.string.mms_attachment) },
                    dateMillis = date * 1000L,
                    type = box,
                    read = read,
                    subscriptionId = sub,
                    status = -1,
                    mms = CarrierMms(id, recipients, parts, outgoing || spoofedSender, outgoing),
                )
                synchronized(cached) { cached[id] = key to item }; out += item
            }
            // With limit 200 and 250 matching rows, the cursor sits on row 200, which is neither
            // last nor after last, so limited becomes true.
            limited = !c.isAfterLast && !c.isLast
        }
        // Ids are negated back to row ids; entries for rows not returned this time are removed.
        synchronized(cached) { cached.keys.retainAll((out.map { -it.id }).toSet()) }
        return out
    }

    fun persist(record: MmsRecord, decoded: DecodedMms, outgoing: Boolean): Long {
        requireWrite()
        // Derived only from record.id, so a repeated call for the same record finds its earlier
        // row.
        val transaction = "fenvirex-local-${record.id}"
        val placeholders = resolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(BaseColumns._ID, Telephony.Mms.MESSAGE_BOX),
            "${Telephony.Mms.TRANSACTION_ID} = ?",
            arrayOf(transaction),
            null,
        )?.use { placeholder ->
            if (!placeholder.moveToFirst()) null
            else (placeholder.getLong(0) to placeholder.getInt(1)).also { check(placeholder.moveToNext().not()) }
        }
        // An already completed row is reused; a leftover draft from an interrupted write is replaced.
        if (placeholders?.second != Telephony.Mms.MESSAGE_BOX_DRAFTS) placeholders?.first?.let { return it }
        // The draft box and transaction id are repeated in the delete's where clause, so only that
        // unfinished row can be removed.
        placeholders?.first?.let { old ->
            resolver.delete(
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, old),
                "${Telephony.Mms.TRANSACTION_ID} = ? AND ${Telephony.Mms.MESSAGE_BOX} = ${Telephony.Mms.MESSAGE_BOX_DRAFTS}",
                arrayOf(transaction),
            )
        }
        val recipients = if (outgoing) MmsCodec.addresses(record.address) else {
            val own = ownNumber(record.sub)
            val (participants, _) = mmsReplyParticipants(listOf(decoded.from), decoded.to, own)
            // Throws IllegalArgumentException before anything is inserted.
            require(participants.size in 1..20)
            participants
        }
        val threadId = Telephony.Threads.getOrCreateThreadId(context, recipients.toSet())
        val values = ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, threadId)
            // Milliseconds become whole seconds, e.g. 5_250 gives 5, matching the seconds read
            // expects.
            put(Telephony.Mms.DATE, record.time / 1000L)
            put(Telephony.Mms.DATE_SENT, decoded.timestamp / 1000L)
            // The row starts as a draft, so read's box filter hides it until addresses and parts
            // exist.
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_DRAFTS)
            put(Telephony.Mms.READ, if (outgoing) 1 else 0)
            put(Telephony.Mms.SEEN, if (outgoing) 1 else 0)
            put(Telephony.Mms.SUBSCRIPTION_ID, record.sub)
            put(Telephony.Mms.MESSAGE_TYPE, if (outgoing) 128 else 132)
            // The MMS_VERSION and CONTENT_TYPE values are fixed constants, the same for every
            // stored message.
            put(Telephony.Mms.MMS_VERSION, 18)
            put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.mixed")
            put(Telephony.Mms.TRANSACTION_ID, transaction)
            put(Telephony.Mms.MESSAGE_ID, decoded.messageId.take(256))
        }
        val uri = checkNotNull(resolver.insert(Telephony.Mms.CONTENT_URI, values))
        val id = ContentUris.parseId(uri)
        try {
            if (outgoing) recipients.forEach { persistAddr(id, it, 151) }
            else {
                persistAddr(id, decoded.from, 137)
                decoded.to.forEach { persistAddr(id, it, 151) }
            }
            // The text body is stored at seq 0 and media at seq 1 onward, even when there is no
            // body.
            decoded.body.takeIf { it.isNotEmpty() }?.let { persistPart(id, "text/plain", "text.txt", it.toByteArray(), 0) }
            decoded.parts.forEachIndexed { i, part -> persistPart(id, part.mime, part.name, part.data, i + 1) }
            val boxed = ContentValues().apply {
                put(Telephony.Mms.MESSAGE_BOX, if (outgoing) Telephony.Mms.MESSAGE_BOX_OUTBOX else Telephony.Mms.MESSAGE_BOX_INBOX)
                put(Telephony.Mms.READ, if (outgoing) 1 else 0)
                put(Telephony.Mms.SEEN, if (outgoing) 1 else 0)
            }
            // Requires exactly one row to match the transaction; anything else falls into the
            // cleanup below.
            check(
                resolver.update(
                    uri,
                    boxed,
                    "${Telephony.Mms.TRANSACTION_ID} = ?",
                    arrayOf(transaction),
                ) == 1
            )
        } catch (e: Exception) {
            // Removes only the draft row, then rethrows so the caller sees the original failure.
            resolver.delete(
                uri,
                "${Telephony.Mms.TRANSACTION_ID} = ? AND ${Telephony.Mms.MESSAGE_BOX} = ${Telephony.Mms.MESSAGE_BOX_DRAFTS}",
                arrayOf(transaction),
            )
            throw e
        }
        invalidate()
        return id
    }

    private fun persistAddr(id: Long, address: String, type: Int) {
        val uri = Uri.parse("content://mms/$id/addr")
        val values = ContentValues().apply {
            put(Telephony.Mms.Addr.ADDRESS, address)
            put(Telephony.Mms.Addr.TYPE, type)
            // 106 = UTF-8
            put(Telephony.Mms.Addr.CHARSET, 106)
        }
        checkNotNull(resolver.insert(uri, values))
    }

    private fun persistPart(id: Long, mime: String, name: String, bytes: ByteArray, seq: Int) {
        val values = ContentValues().apply {
            put(Telephony.Mms.Part.CONTENT_TYPE, mime)
            put(Telephony.Mms.Part.CONTENT_LOCATION, name)
            put(Telephony.Mms.Part.NAME, name)
            put(Telephony.Mms.Part.SEQ, seq)
            if (mime == "text/plain") {
                // Text is kept inline in the part row, decoded with the platform default charset
                // that toByteArray at the caller also uses.
                put(Telephony.Mms.Part.TEXT, String(bytes))
                put(Telephony.Mms.Part.CHARSET, 106)
            }
        }
        val uri = checkNotNull(resolver.insert(Uri.parse("content://mms/$id/part"), values))
        // Non-text data goes to the part's own stream after the row is inserted.
        if (mime != "text/plain") checkNotNull(resolver.openOutputStream(uri)).use { it.write(bytes) }
    }

    fun sent(id: Long, success: Boolean) {
        requireWrite()
        val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id)
        val values = ContentValues().apply {
            put(
                Telephony.Mms.MESSAGE_BOX,
                if (success) Telephony.Mms.MESSAGE_BOX_SENT else Telephony.Mms.MESSAGE_BOX_FAILED,
            )
        }
        // Changes only the box; it does not check the transaction id or the current box.
        resolver.update(uri, values, null, null)
        invalidate()
    }

    fun markRead(thread: Long, read: Boolean) {
        requireWrite()
        resolver.update(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            // SEEN is set only when marking read; marking unread leaves it unchanged.
            put(Telephony.Mms.READ, if (read) 1 else 0); if (read) put(Telephony.Mms.SEEN, 1)
        }, "${Telephony.Mms.THREAD_ID} = ?", arrayOf(thread.toString()))
        invalidate()
    }

    fun delete(thread: Long) {
        requireWrite()
        resolver.delete(Telephony.Mms.CONTENT_URI, "${Telephony.Mms.THREAD_ID} = ?", arrayOf(thread.toString()))
        invalidate()
    }

    private fun requireWrite() {
        val access = SmsAccess.snapshot(context)
        // Throws IllegalStateException unless all three flags hold.
        check(access.roleHeld && access.canRead && access.canReceive)
    }
}

/**
 * For from=[A], to=[own,B] it returns ([A,B], true); for to=[B,C] it returns ([A,B,C], false),
 * since own is not among the recipients.
 */
fun mmsReplyParticipants(from: List<String>, to: List<String>, own: String?): Pair<List<String>, Boolean> {
    val others = if (to.size > 1) to.filter { !own.sameParticipant(it) } else emptyList()
    val recipients = (from + others).distinct().sorted()
    return recipients to (to.size <= 1 || to.any { own.sameParticipant(it) })
}

fun mmsGroupReplyAddress(thread: SmsThread): String? {
    // Only the latest message with more than one MMS recipient is considered; when it is not
    // reply-safe, the result is null even if earlier ones were.
    val source = thread.messages.lastOrNull { (it.mms?.recipients?.size ?: 0) > 1 } ?: return null
    return source.takeIf { it.mms?.replySafe == true }?.address
}

// Compares two numbers while ignoring a leading "+".
private fun String?.sameParticipant(value: String): Boolean {
    // A null receiver never matches, so with no own number nothing is filtered out.
    return this != null && value.removePrefix("+") == removePrefix("+")
}
