/*
 * Keeps the app's MMS records and moves them through drafting, sending, notice intake, download
 * and carrier callbacks. Each public method that touches records holds one process-wide lock. It
 * loads the full list from MmsStore, builds a new list and saves it through persist, which also
 * advances MmsEvents.revision. Raw PDUs are kept beside the list by store.payload, and the carrier
 * work goes through MmsPlatform. Outgoing rows move DRAFT, READY, HANDOFF, then SENT, FAILED or
 * UNKNOWN. Incoming rows move NOTICE, DOWNLOADING, then RECEIVED, FAILED or UNKNOWN, and result
 * applies the final state when the PendingIntent broadcast arrives.
 */
package org.fenvirex.communicator

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

/**
 * Store and platform default to the Android-backed versions but can be passed in. Every instance
 * shares the companion lock.
 */
internal class MmsCore(
    private val context: Context,
    private val store: MmsStore = MmsStore(context),
    private val platform: MmsPlatform = AndroidMmsPlatform(context),
) {
    fun records(): List<MmsRecord> = synchronized(lock) { store.load() }

    fun limit(sub: Int): Int = platform.limit(sub)

    private fun access(sub: Int, send: Boolean) {
        platform.requireAccess(sub, send)
    }

    /**
     * Saves the whole list, then bumps the revision counter so observers reload. Payload writes
     * through store.payload do not bump it.
     */
    private fun persist(rows: List<MmsRecord>) {
        store.save(rows)
        val revision: MutableStateFlow<Long> = MmsEvents.revision
        revision.value = revision.value + 1
    }

    /**
     * Normalises a recipient list to a sorted, semicolon-joined form, so "b;a" and "a;b" compare
     * equal. If parsing throws, it returns null, so an unparsable address never matches any draft.
     */
    private fun recipient(value: String): String? =
        runCatching { MmsCodec.addresses(value).sorted().joinToString(";") }.getOrNull()

    /**
     * Returns the first other draft whose normalised recipients equal those of value, skipping the
     * id in ignore. It returns null when value cannot be parsed.
     */
    private fun candidate(existing: List<MmsRecord>, value: String, ignore: String?): MmsRecord? {
        val target = recipient(value) ?: return null
        return existing.firstOrNull {
            it.state == MmsState.DRAFT && it.id != ignore && recipient(it.address) == target
        }
    }

    fun findDraft(address: String): MmsRecord? = synchronized(lock) {
        candidate(store.load(), address, null)
    }

    /**
     * Returns an existing row with this id unchanged, so repeated staging of one share has no
     * further effect. Otherwise it creates a draft. If another draft already targets the same
     * recipients, the address is parked in shareAddress and address stays empty. That conflict is
     * then resolved by keepConflict, chooseOtherRecipient or appendSharedDraft.
     */
    fun stageExternal(id: String, address: String, body: String, hasStream: Boolean): MmsRecord =
        synchronized(lock) {
            // The id must be a canonical UUID string. An uppercase form parses but prints back in
            // lowercase, so it fails the equality.
            require(UUID.fromString(id).toString() == id && body.length <= 12_000)
            val rows = store.load()
            rows.firstOrNull { it.id == id } ?: run {
                val conflict = candidate(rows, address, id)
                MmsRecord(
                    id = id, state = MmsState.DRAFT, sub = -1,
                    address = if (conflict == null) address else "", body = body,
                    shareAddress = if (conflict != null) address else "",
                    sharePending = hasStream,
                ).also { persist(rows + it) }
            }
        }

    /**
     * Keeps the shared draft separate from the conflicting one. It stores the new body and leaves
     * the address parked. It throws if the id is not a current draft.
     */
    fun keepConflict(id: String, address: String, body: String): MmsRecord =
        synchronized(lock) {
            val rows = store.load()
            val draft = rows.single { it.id == id && it.state == MmsState.DRAFT }
            val kept = draft.copy(address = "", body = body, shareAddress = address)
            rows.map {
                if (it.id == id) kept
                else it
            }.also(::persist)
            kept
        }

    /**
     * Clears both the address and the parked address, so the user must pick recipients again
     * before send's share check passes.
     */
    fun chooseOtherRecipient(id: String): MmsRecord = synchronized(lock) {
        val rows = store.load()
        val draft = rows.single { it.id == id && it.state == MmsState.DRAFT }
        val cleared = draft.copy(address = "", shareAddress = "")
        rows.map {
            if (it.id == id) cleared else it
        }.also(::persist)
        cleared
    }

    /**
     * Folds the incoming shared draft into the existing draft for its parked address and deletes
     * the incoming row. For example, target "Hi" plus incoming "" stays "Hi", while incoming "Yo"
     * gives "Hi\n\nYo". At most one side may carry an attachment, and the merged draft takes it
     * from whichever has one.
     */
    fun appendSharedDraft(id: String): MmsRecord = synchronized(lock) {
        val rows = store.load()
        val incoming = rows.single { it.id == id && it.state == MmsState.DRAFT }
        val target = checkNotNull(candidate(rows, incoming.shareAddress, id))
        check(target.attachment.isEmpty() || incoming.attachment.isEmpty())
        val body = when {
            incoming.body.isEmpty() || incoming.body == target.body -> target.body
            target.body.isEmpty() -> incoming.body
            else -> target.body + "\n\n" + incoming.body
        }
        require(body.length <= 12_000)
        val source = if (incoming.attachment.isNotEmpty()) incoming else target
        val merged = target.copy(
            body = body, attachment = source.attachment, mime = source.mime, blob = source.blob,
            sharePending = target.sharePending || incoming.sharePending,
        )
        // The incoming row is dropped before the target is replaced, so only the merged draft
        // remains.
        rows.filter { it.id != id }
            .map { if (it.id == target.id) merged else it }
            .also(::persist)
        merged
    }

    /**
     * Creates a draft, or rewrites the draft named by existing. The call fails when existing names
     * no current draft. It throws MmsDraftConflict with the other draft's id when another draft
     * has the same recipients.
     */
    fun saveDraft(
        address: String,
        body: String,
        part: MmsPart?,
        existing: String? = null,
        removeMedia: Boolean = false,
        thread: Long? = null,
        detail: String? = null,
    ): MmsRecord = synchronized(lock) {
        require(body.length <= 12_000 && address.length <= 5_140)
        val rows = store.load()
        val editing = existing?.let { existingId -> rows.singleOrNull { it.id == existingId && it.state == MmsState.DRAFT } }
        check(existing == null || editing != null)
        candidate(rows, address, existing)?.let { conflict ->
            throw MmsDraftConflict(conflict.id, address)
        }
        // A new part always gets a fresh payload key, so an earlier draft payload is never
        // overwritten in place.
        val blob = if (part != null) UUID.randomUUID().toString() else editing?.blob.orEmpty()
        // Media fields follow a set order: removeMedia clears them, then a new part wins, then the
        // edited draft's values are kept. The thread is kept only if the address is unchanged.
        val row = MmsRecord(
            id = editing?.id ?: UUID.randomUUID().toString(),
            state = MmsState.DRAFT,
            sub = -1,
            address = address,
            body = body,
            detail = detail ?: editing?.detail.orEmpty(),
            attachment = if (removeMedia) "" else part?.name ?: editing?.attachment.orEmpty(),
            mime = if (removeMedia) "" else part?.mime ?: editing?.mime.orEmpty(),
            thread = thread ?: editing?.takeIf { it.address == address }?.thread,
            blob = if (removeMedia) "" else blob,
            shareAddress = editing?.shareAddress.orEmpty(),
            sharePending = part == null && !removeMedia && editing?.sharePending == true,
        )
        // The MIME type is checked before anything is written. A rejected part leaves both the
        // payload and the list untouched.
        if (part != null) {
            require(part.mime in MmsCodec.mediaTypes)
            store.payload(blob, part.data)
        }
        // Replaces the row by id and appends it at the end of the list.
        rows.filter { it.id != row.id }.plus(row).also(::persist)
        row
    }

    /**
     * Returns null for drafts without an attachment. Otherwise it reads the bytes stored under the
     * draft's payload key.
     */
    fun draftPart(row: MmsRecord): MmsPart? =
        row.attachment.takeIf(String::isNotEmpty)?.let {
            MmsPart(row.mime, it, store.payload(row.blob))
        }

    /**
     * Builds a fresh draft from a failed or uncertain outgoing message, and only after the caller
     * confirms the duplicate risk. An empty location marks an outgoing row.
     */
    fun reviewRetry(id: String, confirmDuplicateRisk: Boolean): MmsRecord = synchronized(lock) {
        check(confirmDuplicateRisk)
        val original = store.load().single { it.id == id }
        check(original.location.isEmpty() && original.state in setOf(MmsState.FAILED, MmsState.UNKNOWN))
        // Send stores the composed PDU under the record id. The decoded recipients, body and
        // single part must still match the row before they are reused.
        val outgoing = MmsCodec.outgoing(store.payload(original.id))
        check(
            outgoing.to == MmsCodec.addresses(original.address) &&
                outgoing.body == original.body && outgoing.parts.size <= 1,
        )
        // This re-enters the lock, which JVM monitors allow. It can still throw MmsDraftConflict
        // if another draft already targets these recipients.
        saveDraft(
            original.address,
            original.body,
            outgoing.parts.singleOrNull(),
            detail = "The earlier MMS may still arrive. Check with the recipient before sending this copy.",
        )
    }

    /**
     * Finishes a download that result left UNKNOWN after it had saved the retrieved PDU under
     * downloadPayloadId. It re-parses those bytes and completes the provider write.
     */
    fun finishSavedDownload(id: String): Unit = synchronized(lock) {
        val rows = store.load()
        val row = rows.single { it.id == id }
        check(row.location.isNotEmpty() && row.state == MmsState.UNKNOWN)
        val inbound = MmsCodec.retrieve(store.payload(downloadPayloadId(id)))
        access(row.sub, false)
        val provider = platform.persist(row, inbound, false)
        rows.map {
            if (it.id == id) {
                it.copy(
                    state = MmsState.RECEIVED, body = inbound.body.take(12_000),
                    provider = provider, detail = "",
                )
            } else {
                it
            }
        }.also(::persist)
        // Notification failure is ignored because the row is already RECEIVED.
        runCatching { platform.received(provider) }
        MmsTransferProvider.remove(context, id)
    }

    /**
     * The caller passes what the user confirmed. Send proceeds only if the draft and the default
     * subscription still match it.
     */
    fun send(draftId: String, expectedAddress: String, expectedBody: String, expectedSub: Int): MmsRecord =
        synchronized(lock) {
            val rows = store.load()
            val draft = rows.single { it.id == draftId && it.state == MmsState.DRAFT }
            // An unresolved share conflict, or a share stream still pending, blocks sending.
            check(!draft.sharePending && draft.shareAddress.isEmpty())
            check(draft.address == expectedAddress && draft.body == expectedBody)
            val sub = platform.defaultSubscription()
            check(sub == expectedSub)
            access(sub, true)
            // One id serves as the record id, transaction id, payload key, transfer name and
            // callback path.
            val messageId = UUID.randomUUID().toString()
            val parts = listOfNotNull(draftPart(draft))
            val payload = MmsCodec.compose(
                context,
                MmsCodec.addresses(draft.address),
                draft.body,
                parts,
                messageId,
                limit(sub),
            )
            val ready = MmsRecord(
                id = messageId,
                state = MmsState.READY,
                sub = sub,
                address = draft.address,
                body = draft.body,
                transaction = messageId,
                attachment = draft.attachment,
                mime = draft.mime,
            )
            // The payload is written before the READY row, so that row never points at a missing
            // PDU.
            store.payload(messageId, payload)
            persist(rows + ready)
            val message = DecodedMms(
                "",
                MmsCodec.addresses(draft.address),
                draft.body,
                parts,
                ready.time,
                "",
            )
            // If the provider write throws, the READY row remains, the draft is kept and the
            // exception leaves send.
            val stored = platform.persist(ready, message, true)
            val handoff = ready.copy(
                state = MmsState.HANDOFF,
                provider = stored,
            )
            // The draft is dropped only if it is still unchanged since the send began.
            persist(
                store.load().filter {
                    // The READY row is removed here so that the HANDOFF copy replaces it.
                    it.id != messageId && (
                        it.id != draft.id || it.state != MmsState.DRAFT ||
                            it.address != draft.address || it.body != draft.body
                        )
                } + handoff,
            )
            try {
                // Any failure from here through the platform send is recorded as UNKNOWN, not
                // FAILED, because the carrier may already have the message.
                access(sub, true)
                val path = MmsTransferProvider.prepare(context, messageId, payload)
                platform.send(
                    sub,
                    path,
                    callback(messageId, download = false),
                )
            } catch (_: Exception) {
                persist(
                    store.load().map {
                        if (it.id == messageId) {
                            it.copy(
                                state = MmsState.UNKNOWN,
                                detail = "Carrier handoff is uncertain. Check the recipient before sending again.",
                            )
                        } else {
                            it
                        }
                    },
                )
            }
            // Returns the stored row, which is HANDOFF or UNKNOWN.
            store.load().single { it.id == messageId }
        }

    /**
     * Records an incoming notification. A notice already seen, matched by byte hash and
     * subscription, returns the existing row with no write.
     */
    fun receiveNotice(data: ByteArray, sub: Int): MmsRecord = synchronized(lock) {
        access(sub, false)
        val parsed = MmsCodec.notice(data)
        val fingerprint = MmsCodec.hash(data)
        val rows = store.load()
        val existing = rows.firstOrNull { it.fingerprint == fingerprint && it.sub == sub }
        if (existing != null) {
            return@synchronized existing
        }
        // The sender is kept only when phoneDisplayKey accepts it. Otherwise the address is left
        // empty.
        val row = MmsRecord(
            id = UUID.randomUUID().toString(),
            state = MmsState.NOTICE,
            sub = sub,
            address = parsed.from.takeIf { phoneDisplayKey(it) != null }.orEmpty(),
            location = parsed.location,
            transaction = parsed.transaction,
            fingerprint = fingerprint,
        )
        // The raw notice is kept under the row id so that download can re-check its location
        // later.
        store.payload(row.id, data)
        persist(rows + row)
        row
    }

    /**
     * Starts retrieval for a NOTICE row, or retries a FAILED one. The row is marked DOWNLOADING
     * before the platform call.
     */
    fun download(id: String): Unit = synchronized(lock) {
        val row = store.load().single { it.id == id }
        check(row.state in setOf(MmsState.NOTICE, MmsState.FAILED))
        access(row.sub, false)
        check(row.location.isNotEmpty())
        // Re-parses the stored notice and requires its location to match the row's location.
        check(MmsCodec.notice(store.payload(id)).location == row.location)
        persist(
            store.load().map {
                if (it.id == id) {
                    it.copy(
                        state = MmsState.DOWNLOADING,
                        detail = "",
                    )
                } else {
                    it
                }
            },
        )
        try {
            platform.download(
                row.sub,
                row.location,
                MmsTransferProvider.prepare(context, id, null),
                callback(id, download = true),
            )
        } catch (_: Exception) {
            // A failure to start the download leaves the row UNKNOWN, with the stored notice still
            // present.
            persist(
                store.load().map {
                    if (it.id == id) {
                        it.copy(
                            state = MmsState.UNKNOWN,
                            detail = "Download interrupted. The original notice has been kept.",
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * Handles the carrier's PendingIntent broadcast. The scheme, the id extra and the URI's last
     * segment must agree. The action must match the row's kind, and the row must still be in its
     * in-flight state or UNKNOWN. Anything else returns silently, which also drops late callbacks
     * for rows already settled.
     */
    fun result(intent: Intent, code: Int): Unit = synchronized(lock) {
        val data = intent.data ?: return@synchronized
        val id = data.lastPathSegment ?: return@synchronized
        if (intent.data?.scheme != "fenvirex-mms-result" || intent.getStringExtra("id") != id) {
            return@synchronized
        }
        val rows = store.load()
        val row = rows.singleOrNull { it.id == id } ?: return@synchronized
        val download = intent.action == ACTION_DOWNLOADED
        // A download row is one with a location. For example, ACTION_SENT for a row that has a
        // location is ignored.
        if (download != row.location.isNotEmpty()) {
            return@synchronized
        }
        if (
            intent.action !in setOf(ACTION_SENT, ACTION_DOWNLOADED) ||
            row.state !in setOf(if (download) MmsState.DOWNLOADING else MmsState.HANDOFF, MmsState.UNKNOWN)
        ) {
            return@synchronized
        }
        // A non-OK code marks the row FAILED, updates the provider copy for sends and removes the
        // transfer file. Nothing is retried.
        if (code != Activity.RESULT_OK) {
            persist(
                rows.map {
                    if (it.id == id) {
                        it.copy(
                            state = MmsState.FAILED,
                            detail = "Carrier operation failed ($code). Nothing will be resent automatically.",
                        )
                    } else {
                        it
                    }
                },
            )
            if (!download) {
                // The provider update is wrapped so its failure cannot undo the FAILED state
                // already saved.
                row.provider?.let { runCatching { platform.sent(it, false) } }
            }
            MmsTransferProvider.remove(context, id)
            return@synchronized
        }
        try {
            if (download) {
                val data = MmsTransferProvider.read(context, id)
                // A missing transfer file throws here and falls into the UNKNOWN branch.
                val parsed = MmsCodec.retrieve(data!!)
                // The retrieved PDU is saved before the provider write, so finishSavedDownload can
                // complete the row if a later step throws.
                store.payload(downloadPayloadId(id), data)
                access(row.sub, false)
                val provider = platform.persist(row, parsed, false)
                persist(
                    rows.map {
                        if (it.id == id) {
                            it.copy(
                                state = MmsState.RECEIVED, body = parsed.body.take(12_000), provider = provider, detail = "",
                            )
                        } else {
                            it
                        }
                    },
                )
                runCatching { platform.received(provider) }
            } else {
                // A send is confirmed only when the carrier response is present and accepted by
                // sentResponse against the row's transaction id.
                val response = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA)
                    ?: error("Missing carrier confirmation")
                MmsCodec.sentResponse(response, row.transaction)
                row.provider?.let { platform.sent(it, true) }
                persist(
                    rows.map {
                        if (it.id == id) {
                            it.copy(state = MmsState.SENT, detail = "")
                        } else {
                            it
                        }
                    },
                )
            }
            // The transfer file is removed only on success. The catch path leaves it in place.
            MmsTransferProvider.remove(context, id)
        } catch (_: Exception) {
            // Reloads from the store so the update lands on top of any write the try block already
            // made.
            persist(
                store.load().map {
                    if (it.id == id) {
                        it.copy(
                            state = MmsState.UNKNOWN,
                            detail = "Carrier result could not be completed. Original data retained; no automatic retry.",
                        )
                    } else {
                        it
                    }
                },
            )
        }
    }

    /**
     * The explicit component and the per-id data URI make each record's PendingIntent distinct.
     * FLAG_CANCEL_CURRENT replaces an earlier one for the same id. On Android S and later it must
     * be mutable so the system can add result extras such as EXTRA_MMS_DATA.
     */
    private fun callback(id: String, download: Boolean): PendingIntent {
        val intent = Intent(if (download) ACTION_DOWNLOADED else ACTION_SENT)
            .setComponent(ComponentName(context, MmsResultReceiver::class.java))
            .setData(Uri.parse("fenvirex-mms-result://callback/$id"))
            .putExtra("id", id)
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, flags)
    }

    companion object {
        /**
         * Shared by all instances in the process, so load-modify-save sequences from different
         * MmsCore objects cannot interleave.
         */
        private val lock = Any()
        /**
         * A name-based UUID derived from the record id, so the same id always gives the same key.
         * That key differs from the record id, so the retrieved PDU never overwrites the stored
         * notice.
         */
        fun downloadPayloadId(id: String): String =
            UUID.nameUUIDFromBytes("download:$id".toByteArray(Charsets.UTF_8)).toString()
        /**
         * The same action strings build the callback intents and decide in result whether a
         * callback is a send or a download.
         */
        const val ACTION_SENT = "org.fenvirex.communicator.MMS_SENT"
        const val ACTION_DOWNLOADED = "org.fenvirex.communicator.MMS_DOWNLOADED"
    }
}
