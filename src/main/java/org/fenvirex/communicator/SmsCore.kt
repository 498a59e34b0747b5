/*
 * Keeps a persisted ledger of outgoing SMS rows and incoming receipts, and moves them through the
 * platform under one process-wide lock. enqueue and retry add rows, and schedule hands the
 * earliest QUEUED due time to the platform. processDue takes due rows through PREPARING and
 * HANDOFF to the platform send, and sent and delivered callbacks fold per-part results into SENT,
 * FAILED or DELIVERED through evidence. recover runs first in snapshot, processDue and reconcile:
 * rows that cannot be sent go to HELD, and stale handoffs go to UNKNOWN instead of being resent.
 * Incoming messages are hashed from their PDUs and saved to the ledger before the provider insert,
 * so a repeated delivery resolves to the same provider row.
 */
package org.fenvirex.communicator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import java.security.MessageDigest
import java.util.UUID

/**
 * outbox loads and saves the SmsLedger, and platform wraps telephony, provider and scheduling
 * calls; tests can pass their own pair.
 */
internal class SmsCore(
    private val outbox: SmsOutbox,
    private val platform: SmsPlatform,
) {
    /**
     * Both collaborators get the application context, so they hold no reference to a shorter-lived
     * caller context.
     */
    constructor(context: Context) : this(
        SmsOutbox(context.applicationContext),
        AndroidSmsPlatform(context.applicationContext),
    )

    /**
     * At most 10000 provider messages are returned; providerLimitReached reports that more exist.
     */
    fun snapshot(): SmsSnapshot = synchronized(lock) {
        // recover may save demoted rows before the snapshot is built, so reading a snapshot can
        // change stored state.
        val ledger = recover(outbox.load())
        val provider = platform.messages()
        SmsSnapshot(
            messages = provider.take(10000),
            outbox = ledger.outgoing.map(SmsQueued::item).sortedByDescending(SmsOutboxItem::createdAtMillis),
            providerLimitReached = provider.size > 10000,
            mmsLimitReached = platform.mmsHistoryLimited(),
        )
    }

    /**
     * The idempotency key becomes the row id. A replay with the same key and identical fields
     * returns that id without adding a row, and a replay with different fields fails the require.
     */
    fun enqueue(address: String, body: String, subscriptionId: Int, dueAtMillis: Long, idempotencyKey: String): String = synchronized(lock) {
        // Only the canonical lower-case form passes: an upper-case UUID parses but differs from
        // toString, and a malformed key makes fromString throw.
        require(UUID.fromString(idempotencyKey).toString() == idempotencyKey)
        require(validDestination(address)) { "Choose one phone number or short code. Group/MMS sending is not available yet." }
        // canEncode rejects text that cannot be encoded as UTF-8, such as a lone surrogate, before
        // anything is stored.
        require(body.isNotBlank() && body.length <= 16000 && Charsets.UTF_8.newEncoder().canEncode(body) && dueAtMillis >= 0)
        val current = outbox.load()
        // The replay check runs before requireAccess, so a repeated call still returns the id
        // after access is lost.
        current.outgoing.firstOrNull { it.id == idempotencyKey }?.let { existing ->
            require(existing.address == address && existing.body == body && existing.subscriptionId == subscriptionId && existing.dueAtMillis == dueAtMillis)
            return@synchronized existing.id
        }
        requireAccess(subscriptionId)
        val parts = platform.divide(body, subscriptionId)
        // The parts must rebuild the body exactly, so a platform split that drops or changes
        // characters is refused before anything is saved.
        require(parts.size in 1..100 && parts.joinToString("") == body)
        // At the 50-row cap this drops one finished row, or throws if none can go.
        val outgoing = makeRoom(current.outgoing)
        val row = SmsQueued(
            id = idempotencyKey,
            address = address,
            body = body,
            subscriptionId = subscriptionId,
            dueAtMillis = dueAtMillis,
            createdAtMillis = System.currentTimeMillis(),
        )
        outbox.save(current.copy(outgoing = outgoing + row))
        // The row is saved first, so schedule sees its due time when it picks the earliest QUEUED
        // row.
        schedule()
        row.id
    }

    /**
     * An unknown id does nothing. Only QUEUED or HELD rows can be cancelled, and the row stays in
     * the ledger as CANCELLED until makeRoom evicts it.
     */
    fun cancel(id: String): Unit = synchronized(lock) {
        val ledger = outbox.load()
        ledger.outgoing.firstOrNull { it.id == id }?.let { row ->
            check(row.state == SmsOutboxState.QUEUED || row.state == SmsOutboxState.HELD) {
                "This message may already have reached the carrier; it cannot safely be recalled."
            }
            outbox.save(replace(ledger, row.copy(state = SmsOutboxState.CANCELLED, detail = "Cancelled before carrier handoff.")))
            schedule()
        }
    }

    /**
     * A missing id fails checkNotNull, and access is checked before either path.
     */
    fun retry(id: String, confirmDuplicateRisk: Boolean) = synchronized(lock) {
        val ledger = outbox.load()
        val row = checkNotNull(ledger.outgoing.firstOrNull { it.id == id })
        requireAccess(row.subscriptionId)
        // HELD rows resume in place with their original id and due time.
        if (row.state == SmsOutboxState.HELD) {
            outbox.save(replace(ledger, row.copy(state = SmsOutboxState.QUEUED, detail = "Explicitly resumed. Android may run this send later.")))
        } else {
            // FAILED or UNKNOWN rows are never reset. A new row with a fresh UUID, due now, is
            // added and the old row keeps its evidence.
            check(row.state == SmsOutboxState.FAILED || row.state == SmsOutboxState.UNKNOWN)
            check(confirmDuplicateRisk) { "The carrier may have accepted some or all parts. Confirm the duplicate risk before retrying." }
            val fresh = SmsQueued(
                id = UUID.randomUUID().toString(),
                address = row.address,
                body = row.body,
                subscriptionId = row.subscriptionId,
                dueAtMillis = System.currentTimeMillis(),
                createdAtMillis = System.currentTimeMillis(),
                detail = "Manual retry; the earlier attempt may also arrive.",
            )
            outbox.save(ledger.copy(outgoing = makeRoom(ledger.outgoing) + fresh))
        }
        schedule()
    }

    fun processDue() = synchronized(lock) {
        var ledger = recover(outbox.load())
        // Only the ids are collected, and each row is looked up again inside the loop because the
        // ledger variable is replaced after every step.
        val due = ledger.outgoing.filter {
            it.state == SmsOutboxState.QUEUED && it.dueAtMillis <= System.currentTimeMillis()
        }.map { it.id }
        for (id in due) {
            var row = ledger.outgoing.first { it.id == id }
            try {
                // If access is missing, the row goes to HELD and is saved before moving on, so one
                // unavailable SIM does not stop the other due rows.
                requireAccess(row.subscriptionId)
            } catch (_: Exception) {
                row = row.copy(
                    state = SmsOutboxState.HELD,
                    detail = "SMS role, permission or the chosen SIM is unavailable. Review and resume explicitly.",
                )
                ledger = replace(ledger, row)
                outbox.save(ledger)
                continue
            }
            // The body is split again at send time because the subscription's encoding may differ
            // from enqueue time. A failed split goes to HELD because nothing reached the carrier.
            val parts = try {
                platform.divide(row.body, row.subscriptionId).also {
                    require(it.size in 1..100 && it.joinToString("") == row.body)
                }
            } catch (_: Exception) {
                row = row.copy(
                    state = SmsOutboxState.HELD,
                    detail = "The platform could not encode this SMS. No carrier handoff occurred.",
                )
                ledger = replace(ledger, row)
                outbox.save(ledger)
                continue
            }
            // session and handoffAt let recover detect this row if the process dies. The sent and
            // delivery lists get one null slot per part for the callbacks to fill.
            row = row.copy(
                state = SmsOutboxState.PREPARING,
                session = session,
                handoffAt = System.currentTimeMillis(),
                sent = MutableList(parts.size) { null },
                delivery = MutableList(parts.size) { null },
                detail = "Preparing carrier provider record.",
            )
            ledger = replace(ledger, row)
            // PREPARING is saved before insertOutgoing, so a crash during the insert leaves a row
            // that recover turns into UNKNOWN instead of QUEUED.
            outbox.save(ledger)
            try {
                val providerId = platform.insertOutgoing(row)
                row = row.copy(providerId = providerId)
                ledger = replace(ledger, row)
                outbox.save(ledger)
                // Access is checked again after the provider insert, just before the claimed
                // handoff.
                requireAccess(row.subscriptionId)
                row = row.copy(state = SmsOutboxState.HANDOFF, detail = "Carrier handoff claimed. Awaiting per-part sent callbacks; delivery is not yet known.")
                ledger = replace(ledger, row)
                // HANDOFF is saved before platform.send, so an interrupted send can never be
                // treated as not sent.
                outbox.save(ledger)
                platform.send(row, parts)
            } catch (_: Exception) {
                row = row.copy(
                    state = SmsOutboxState.UNKNOWN,
                    detail = "Send interrupted. Carrier handoff is uncertain; no automatic resend. Check the recipient before a manual retry.",
                )
                ledger = replace(ledger, row)
                outbox.save(ledger)
            }
        }
        schedule()
    }

    /**
     * The first sent result for each part wins, and repeated callbacks for a filled slot leave the
     * row unchanged.
     */
    fun sent(intent: Intent, resultCode: Int) = callback(intent, ACTION_SENT) { row, part ->
        if (row.sent[part] != null) return@callback row
        val values = row.sent.toMutableList()
        values[part] = resultCode
        evidence(row.copy(sent = values))
    }

    fun delivered(intent: Intent, resultCode: Int) = callback(intent, ACTION_DELIVERED) { row, part ->
        val pdu = intent.getByteArrayExtra("pdu")
        val format = intent.getStringExtra("format")
        // A status is used only when the result is OK, the PDU is at most 4096 bytes, the format
        // is 3GPP or 3GPP2, parsing succeeds and the message is a status report. Otherwise only
        // the detail text changes.
        val status = pdu
            ?.takeIf { resultCode == Activity.RESULT_OK && it.size <= 4096 && format in setOf(SmsMessage.FORMAT_3GPP, SmsMessage.FORMAT_3GPP2) }
            ?.let { try { SmsMessage.createFromPdu(it, format) } catch (_: Exception) { null } }
            ?.takeIf { it.isStatusReportMessage }
            ?: return@callback row.copy(detail = "Delivery callback received without a valid status report. Delivery remains unconfirmed.")
        // Status codes 0 and 131072 count as delivered and are not overwritten.
        if (row.delivery[part] == 0 || row.delivery[part] == 131072) return@callback row
        val values = row.delivery.toMutableList()
        values[part] = status.status
        evidence(row.copy(delivery = values))
    }

    /**
     * Normal delivery. The recovered variant also refuses to insert when the provider may already
     * hold the message.
     */
    fun receive(intent: Intent): List<Long> = receive(intent, recovery = false)
    internal fun receiveRecovered(intent: Intent): List<Long> = receive(intent, recovery = true)

    private fun receive(intent: Intent, recovery: Boolean): List<Long> = synchronized(lock) {
        require(intent.action == Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        val access = platform.access()
        // Role, read and receive access are all required, and a failure throws
        // IllegalStateException to the caller.
        check(access.roleHeld && access.canRead && access.canReceive)
        val pdus = (intent.extras?.get("pdus") as? Array<*>)?.map {
            (it as? ByteArray) ?: error("Invalid SMS PDU.")
        } ?: error("Missing SMS PDU.")
        // The limits are 1 to 100 PDUs totalling 1 to 65536 bytes.
        require(pdus.size in 1..100 && pdus.sumOf { it.size } in 1..65536)
        val format = intent.getStringExtra("format") ?: ""
        require(format in setOf(SmsMessage.FORMAT_3GPP, SmsMessage.FORMAT_3GPP2))
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            ?: error("Invalid SMS message.")
        // Each PDU must yield one parsed message, so a partly unparsable set is refused rather
        // than stored short.
        require(messages.size == pdus.size && messages.isNotEmpty())
        val address = messages.first().originatingAddress ?: error("Missing SMS sender.")
        // Parts are joined in PDU order, and any part without a text body aborts the whole
        // receipt.
        val body = messages.joinToString("") { it.messageBody ?: error("Non-text SMS requires preserved manual recovery.") }
        require(address.length in 1..256 && body.length <= 16000)
        // All parts must share the first part's sender.
        require(messages.all { it.originatingAddress == address })
        // dateSent comes from the first part's timestamp, while date is this device's clock at
        // receipt.
        val sent = messages.first().timestampMillis
        require(sent >= 0)
        val received = System.currentTimeMillis()
        // A missing or non-numeric subscription extra becomes INVALID_SUBSCRIPTION_ID, which is
        // then part of the hash.
        val subscription = intent.extras?.get("subscription")
            .let { (it as? Number)?.toInt() ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        val digest = MessageDigest.getInstance("SHA-256")
        // The hash covers the format, the subscription and every PDU. A NUL separator keeps the
        // first two fields apart.
        digest.update("$format\u0000$subscription\u0000".toByteArray(Charsets.UTF_8))
        pdus.forEach { pdu ->
            digest.update(byteArrayOf((pdu.size ushr 8).toByte(), (pdu.size and 0xff).toByte()))
            digest.update(pdu)
        }
        // The result is 64 lower-case hex characters, the key used for deduplication in the
        // ledger.
        val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        receiveRecord(
            SmsIncomingReceipt(
                hash = hash,
                address = address,
                body = body,
                date = received,
                subscriptionId = subscription,
                dateSent = sent,
            ),
            recovery = recovery,
        )
    }

    internal fun receiveRecord(
        receipt: SmsIncomingReceipt,
        recovery: Boolean = false,
    ): List<Long> = synchronized(lock) {
        var ledger = outbox.load()
        val recorded = ledger.incoming.firstOrNull { it.hash == receipt.hash }
        // A receipt already inserted returns its stored provider id with no second insert.
        recorded?.providerId?.let { return@synchronized listOf(it) }
        // Only new receipts in recovery mode are checked against the provider, and a possible
        // match throws so nothing is duplicated.
        if (recorded == null && recovery && platform.possibleIncomingMatch(receipt)) {
            error("A possible carrier provider match exists. The original SMS remains pending for manual reconciliation.")
        }
        val pending = if (recorded == null) {
            val incoming = ledger.incoming.toMutableList()
            // The pending store holds 512 receipts. The first entry that already has a provider id
            // is evicted, and if every entry is still pending this throws rather than losing one.
            if (incoming.size >= 512) {
                val index = incoming.indexOfFirst { it.providerId != null }
                check(index >= 0) { "Pending SMS receipt storage is full; manual recovery is required." }
                incoming.removeAt(index)
            }
            ledger = ledger.copy(incoming = incoming + receipt)
            // The receipt is saved before the provider insert, so a crash leaves a pending entry
            // that reconcile can finish.
            outbox.save(ledger)
            receipt
        } else {
            recorded
        }
        // A receipt recorded earlier but never marked may already have been inserted before a
        // crash, so the provider is searched first. New receipts skip the search.
        val existing = if (recorded == null) null else platform.findIncoming(pending)
        val providerId = existing ?: platform.insertIncoming(pending)
        val incoming = ledger.incoming.map {
            // Once the provider holds the message, the stored body is cleared and the hash is kept
            // for deduplication.
            if (it.hash == pending.hash) it.copy(providerId = providerId, body = "") else it
        }
        outbox.save(ledger.copy(incoming = incoming))
        listOf(providerId)
    }

    fun reconcile() = synchronized(lock) {
        val ledger = recover(outbox.load())
        val access = platform.access()
        if (access.roleHeld && access.canRead && access.canReceive) {
            // receiveRecord takes the same lock again. JVM monitors are reentrant, so this does
            // not block.
            ledger.incoming.filter { it.providerId == null }.forEach(::receiveRecord)
            // The ledger is loaded again because receiveRecord has just saved changes that the
            // local copy lacks.
            outbox.load().outgoing.forEach(platform::reconcileOutgoing)
        }
        schedule()
    }

    fun schedule() = synchronized(lock) {
        val ledger = outbox.load()
        // null when no row is QUEUED, which tells the platform there is nothing to wake for.
        val due = ledger.outgoing.filter { it.state == SmsOutboxState.QUEUED }.minOfOrNull { it.dueAtMillis }
        try {
            platform.schedule(due)
        } catch (_: Exception) {
            outbox.save(ledger.copy(outgoing = ledger.outgoing.map {
                if (it.state == SmsOutboxState.QUEUED) it.copy(
                    state = SmsOutboxState.HELD,
                    detail = "Android could not schedule this SMS. No carrier handoff occurred. Review and resume explicitly.",
                ) else it
            }))
        }
    }

    /**
     * Preview for composing. It takes no lock and saves nothing.
     */
    fun segments(body: String, subscriptionId: Int): SmsSegmentation {
        require(body.length <= 16000)
        // In calculateLength's result, index 2 is the code units left in the current segment and
        // index 3 is the encoding code unit size.
        val division = SmsMessage.calculateLength(body, false)
        return SmsSegmentation(
            parts = if (body.isEmpty()) 0 else platform.divide(body, subscriptionId).size,
            remaining = division[2],
            unicode = division[3] == SmsMessage.ENCODING_16BIT,
        )
    }

    /**
     * Delegates directly, without the lock or the checks that markThreadsUnread performs.
     */
    fun markThreadRead(threadId: Long, read: Boolean) = platform.markThreadRead(threadId, read)

    /**
     * Marks the given threads unread. Every requested thread must exist and contain only messages
     * from the address supplied for it; otherwise no thread is changed.
     */
    fun markThreadsUnread(targets: Map<Long, String>) = synchronized(lock) {
        require(targets.isNotEmpty() && targets.size <= 10000)
        val access = platform.access()
        check(access.roleHeld && access.canRead && access.canReceive)
        // The provider is read once and grouped by thread for validation.
        val messagesByThread = platform.messages().groupBy { it.threadId }
        // Every target is validated before the second loop changes anything.
        for ((threadId, expectedAddress) in targets) {
            check(threadId > 0)
            val messages = messagesByThread[threadId]
            check(!messages.isNullOrEmpty() && messages.all { it.address == expectedAddress })
        }
        for (threadId in targets.keys) platform.markThreadRead(threadId, false)
    }

    fun deleteThread(threadId: Long) = synchronized(lock) {
        // Addresses are compared to outbox rows as exact strings.
        val addresses = platform.messages().filter { it.threadId == threadId }.map { it.address }.toSet()
        // Deletion is refused while any send to those addresses is QUEUED, HELD, PREPARING,
        // HANDOFF or UNKNOWN.
        check(outbox.load().outgoing.none { it.address in addresses && it.state in pendingStates }) {
            "A send to this recipient is pending or uncertain. Resolve the outbox before deleting this thread."
        }
        platform.deleteThread(threadId)
    }

    private fun requireAccess(subscriptionId: Int) {
        val access = platform.access()
        // A negative subscription id or one not in the active list fails, as does any missing
        // permission or missing telephony.
        check(access.roleHeld && access.canRead && access.canSend && access.canReceive &&
            access.hasTelephony && subscriptionId >= 0 &&
            access.subscriptions.any { it.id == subscriptionId }) {
            "The SMS role, permissions and the explicitly selected active SIM are required."
        }
    }

    /**
     * Callbacks that do not match are dropped silently: wrong action, missing extras, an unknown
     * id and token pair, an out-of-range part or an unexpected data URI.
     */
    private fun callback(intent: Intent, action: String, update: (SmsQueued, Int) -> SmsQueued): Unit = synchronized(lock) {
        if (intent.action != action) return@synchronized
        val id = intent.getStringExtra(EXTRA_QUEUE_ID) ?: return@synchronized
        val token = intent.getStringExtra(EXTRA_ATTEMPT_TOKEN) ?: return@synchronized
        // The default of -1 is never a valid index, so a missing part extra is dropped.
        val part = intent.getIntExtra(EXTRA_PART_INDEX, -1)
        val ledger = outbox.load()
        val row = ledger.outgoing.firstOrNull { it.id == id && it.token == token } ?: return@synchronized
        // The intent data must equal the URI rebuilt from action, id, token and part.
        if (part !in row.sent.indices || intent.data != callbackUri(action, row, part)) return@synchronized
        // A late callback still updates a row in HANDOFF, UNKNOWN, SENT, FAILED or DELIVERED, so
        // evidence can settle an UNKNOWN row.
        if (row.state in setOf(SmsOutboxState.CANCELLED, SmsOutboxState.QUEUED, SmsOutboxState.HELD, SmsOutboxState.PREPARING)) return@synchronized
        val updated = update(row, part)
        outbox.save(replace(ledger, updated))
        platform.reconcileOutgoing(updated)
    }

    private fun recover(ledger: SmsLedger): SmsLedger {
        val now = System.currentTimeMillis()
        val access = platform.access()
        val outgoing = ledger.outgoing.map { row ->
            when {
                // A QUEUED row whose access or SIM is gone becomes HELD, so processDue skips it
                // until it is resumed.
                row.state == SmsOutboxState.QUEUED && (
                    !access.roleHeld || !access.canRead || !access.canSend || !access.canReceive ||
                        !access.hasTelephony || access.subscriptions.none { it.id == row.subscriptionId }
                ) -> row.copy(
                    state = SmsOutboxState.HELD,
                    detail = "SMS role, permission or the chosen SIM is unavailable. Review and resume explicitly.",
                )
                // A PREPARING or HANDOFF row from another process session, or handed off more than
                // 600000 ms ago, becomes UNKNOWN. For example, a handoff 600001 ms old is demoted.
                row.state in setOf(SmsOutboxState.PREPARING, SmsOutboxState.HANDOFF) &&
                    (row.session != session || now - row.handoffAt > 600000L) ->
                    row.copy(
                        state = SmsOutboxState.UNKNOWN,
                        detail = "Interrupted or missing callback. Carrier acceptance is uncertain; no automatic resend.",
                    )
                else -> row
            }
        }
        // The ledger is saved only when some row changed.
        if (outgoing == ledger.outgoing) return ledger
        return ledger.copy(outgoing = outgoing).also(outbox::save)
    }

    /**
     * The checks run in order: all parts delivered, then any failed sent code, then all sent OK,
     * else partial. With sent [OK, 2, null], the result is FAILED with code 2.
     */
    private fun evidence(row: SmsQueued): SmsQueued {
        // Status codes 0 and 131072 count as delivered.
        if (row.delivery.isNotEmpty() && row.delivery.all { it == 0 || it == 131072 }) return row.copy(
            state = SmsOutboxState.DELIVERED,
            detail = "Every part has a successful network delivery status report. This is not a read receipt.",
        )
        row.sent.firstOrNull { it != null && it != Activity.RESULT_OK }?.let { code ->
            return row.copy(
                state = SmsOutboxState.FAILED,
                detail = "At least one part failed (platform code $code). Other parts may arrive; retry can duplicate them.",
            )
        }
        if (row.sent.isNotEmpty() && row.sent.all { it == Activity.RESULT_OK }) {
            // A row can be SENT while some parts report a non-delivered network status, and those
            // codes are listed in the detail.
            val nonOkDelivery = row.delivery.any { it != null && it != 0 && it != 131072 }
            val note = if (nonOkDelivery) {
                "Every part has a sent callback. Network status ${row.delivery.filterNotNull().joinToString(",")}; delivery is not confirmed for every part."
            } else {
                "Every part has a successful sent callback. Recipient delivery is unconfirmed until all status reports arrive."
            }
            return row.copy(state = SmsOutboxState.SENT, detail = note)
        }
        return row.copy(detail = "Partial callback evidence. Carrier acceptance remains uncertain for the other parts.")
    }

    private fun makeRoom(rows: List<SmsQueued>): List<SmsQueued> {
        // Below 50 rows nothing is removed, so the caller's append reaches at most 50.
        if (rows.size < 50) return rows
        // Rows are appended in order, so this picks the oldest SENT, DELIVERED or CANCELLED row.
        // HELD, FAILED and UNKNOWN rows are never evicted.
        val index = rows.indexOfFirst {
            it.state == SmsOutboxState.SENT || it.state == SmsOutboxState.DELIVERED || it.state == SmsOutboxState.CANCELLED
        }
        check(index >= 0) { "The private SMS queue is full. Resolve pending attempts before sending again." }
        return rows.filterIndexed { i, _ -> i != index }
    }

    /**
     * Matches on id, and an id not in the ledger leaves it unchanged.
     */
    private fun replace(ledger: SmsLedger, row: SmsQueued) = ledger.copy(
        outgoing = ledger.outgoing.map { if (it.id == row.id) row else it },
    )

    companion object {
        const val ACTION_SENT = "org.fenvirex.communicator.action.SMS_SENT"
        const val ACTION_DELIVERED = "org.fenvirex.communicator.action.SMS_DELIVERED"
        const val EXTRA_QUEUE_ID = "queue_id"
        const val EXTRA_ATTEMPT_TOKEN = "attempt_token"
        const val EXTRA_PART_INDEX = "part_index"

        // One lock per process, shared by every SmsCore instance, so separately constructed
        // instances still run one at a time.
        internal val lock = Any()
        // New for each process, which lets recover tell rows left by an earlier process.
        private val session = UUID.randomUUID().toString()
        private val pendingStates = setOf(SmsOutboxState.QUEUED, SmsOutboxState.HELD, SmsOutboxState.PREPARING, SmsOutboxState.HANDOFF, SmsOutboxState.UNKNOWN)

        // Each action, row, token and part gets its own data URI, so the intents differ under
        // Intent.filterEquals and their PendingIntents stay separate.
        internal fun callbackUri(action: String, row: SmsQueued, part: Int): Uri = Uri.Builder()
            .scheme("communicator-sms")
            .authority(if (action == ACTION_SENT) "sent" else "delivered")
            .appendPath(row.id)
            .appendPath(row.token)
            .appendPath(part.toString())
            .build()

        // Allows 1 to 64 characters: an optional leading +, digits at both ends, and only spaces,
        // parentheses or hyphens between, with at most 32 digits. "+12 (34) 5-6" passes, and "12-"
        // fails.
        internal fun validDestination(value: String): Boolean =
            value.length in 1..64 && value.matches(Regex("""\+?[0-9](?:[0-9 ()-]*[0-9])?""")) && value.count { it.isDigit() } <= 32
    }
}
