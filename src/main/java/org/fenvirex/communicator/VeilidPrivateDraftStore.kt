/*
 * Stores a set of private message drafts as flat rows in a DraftStore and rebuilds them later,
 * refusing any stored layout it does not fully recognise. save turns a VeilidDraftSnapshot into
 * one JSON index row plus, for each draft, a body row, an optional pending-body row and a JSON
 * metadata row, all under ids derived from the identity. load reads the rows back, recomputes
 * those ids to pair them up, and fails through require when any field, id or leftover row is out
 * of place. Both run under one lock shared by every instance, and claimWriter hands out a rising
 * lease per namespace that save can check, so only the latest claimant writes.
 */
package org.fenvirex.communicator

import java.util.UUID
import org.json.JSONObject

class VeilidPrivateDraftStore(
    private val storage: DraftStore,
    private val namespace: String = "veilid-ui-m7",
) {
    /**
     * Takes the same lock as save, so a reader never sees a save that is only partly done.
     */
    fun load(): VeilidDraftSnapshot = synchronized(writerLock) { loadLocked() }

    private fun loadLocked(): VeilidDraftSnapshot {
        val rows = storage.load()
        // An empty store counts as no drafts rather than an error, so a first launch loads
        // cleanly.
        if (rows.isEmpty()) return VeilidDraftSnapshot()
        // single throws if there is no index row or more than one, so rows without an index are
        // rejected rather than ignored.
        val index = rows.single { it.id == indexId }
        val envelope = JSONObject(index.body)
        require(
            envelope.getInt("version") == 1 &&
                envelope.getString("kind") == "veilid-drafts",
        )
        // save writes an absent active identity as "", so "" maps back to null here; the active
        // identity does not have to match any draft.
        val active = envelope.optString("active").ifEmpty { null }
        active?.let(::requireValidIdentity)
        // Collects every row id that gets paired, so the final check can spot stray rows.
        val consumedRowIds = mutableSetOf(index.id)
        val rowById = rows.associateBy(Draft::id)
        // Rows with a null transport are the index and the metadata rows; once the index is
        // excluded, each remaining one starts a draft.
        val drafts = rows.filter { it.transport == null }
            .filterNot { it.id == indexId }
            .map { metadataRow ->
            val metadata = JSONObject(metadataRow.body)
            require(
                metadata.getInt("version") == 1 &&
                    metadata.getString("kind") == "veilid-draft",
            )
            val contact = metadata.getInt("contact")
            require(contact > 0)
            val identity = metadata.getString("identity")
            requireValidIdentity(identity)
            // The metadata row's own id must equal the id derived from the identity it names, so
            // one identity's metadata cannot sit under another's id.
            require(metadataRow.id == rowId("metadata", identity))
            // getValue throws when the body row is missing, so a metadata row with no body fails
            // the whole load.
            val bodyRow = rowById.getValue(rowId("body", identity))
            require(
                bodyRow.transport == DraftTransport.VEILID &&
                    bodyRow.recipient == identity,
            )
            consumedRowIds += metadataRow.id
            consumedRowIds += bodyRow.id
            val attachmentJson = metadata.optJSONObject("attachment")
            val attachment = attachmentJson?.let { value ->
                val id = value.getString("id")
                requireCanonicalUuid(id)
                val name = safeVeilidAttachmentName(value.getString("name"))
                val mime = safeVeilidAttachmentMime(value.getString("mime"))
                val size = value.getLong("size")
                // Attachments must hold at least one byte and at most maxAttachmentBytes, the same
                // range save enforces.
                require(size in 1..maxAttachmentBytes)
                val token = value.getString("token")
                requireCanonicalUuid(token)
                VeilidAttachmentDraft(id, name, mime, size, token)
            }
            val pendingJson = metadata.optJSONObject("pending")
            val pending = pendingJson?.let { value ->
                val pendingBody = rowById.getValue(rowId("pending-body", identity))
                require(
                    pendingBody.transport == DraftTransport.VEILID &&
                        pendingBody.recipient == identity,
                )
                consumedRowIds += pendingBody.id
                val body = pendingBody.body
                val pendingAttachment = value.optString("attachment").ifEmpty { null }
                pendingAttachment?.let(::requireCanonicalUuid)
                val reply = value.optString("reply").ifEmpty { null }
                reply?.let(::requireCanonicalUuid)
                val pendingId = value.getString("id")
                requireCanonicalUuid(pendingId)
                // An absent or JSON-null revision becomes null, while a stored negative value
                // fails, which mirrors save writing the key only for non-negative revisions.
                val contextRevision = if (value.has("revision") &&
                    !value.isNull("revision")
                ) {
                    value.getLong("revision").also { revision -> require(revision >= 0) }
                } else {
                    null
                }
                // An empty hash is read as null; otherwise the same 128-character,
                // no-control-character limit that save checks applies here.
                val contextHash = value.optString("context_hash")
                    .takeIf(String::isNotEmpty)
                    ?.also { hash -> require(hash.length <= 128 && hash.none(Char::isISOControl)) }
                VeilidPendingSend(
                    contact = contact,
                    identity = identity,
                    text = body,
                    attachment = pendingAttachment,
                    reply = reply,
                    id = pendingId,
                    contextRevision = contextRevision,
                    contextHash = contextHash,
                )
            }
            VeilidPrivateDraft(
                contact = contact,
                identity = identity,
                body = bodyRow.body,
                attachment = attachment,
                pending = pending,
                reply = metadata.optString("reply").ifEmpty { null }?.also(::requireCanonicalUuid),
            )
        }
        // The last check needs every stored row to have been consumed. For example, two drafts
        // with one pending send use 1 + 2×2 + 1 = 6 rows, and a seventh unrelated row makes the
        // load fail.
        require(
            drafts.size <= maximumDrafts &&
                drafts.map { it.identity }.toSet().size == drafts.size &&
                consumedRowIds.size == rows.size,
        )
        return VeilidDraftSnapshot(active, drafts)
    }

    /**
     * A null lease skips the ownership check; with a lease, save throws IllegalStateException
     * unless it is still the newest lease claimed for this namespace.
     */
    fun save(snapshot: VeilidDraftSnapshot, writerLease: Long? = null) =
        synchronized(writerLock) {
            if (writerLease != null) {
                check(writerLeases[namespace] == writerLease) {
                    "A newer private editor owns this store."
                }
            }
            saveLocked(snapshot)
        }

    private fun saveLocked(snapshot: VeilidDraftSnapshot) {
        // These limits match the ones load enforces, so a snapshot that saves successfully can
        // also be loaded.
        require(
            snapshot.drafts.size <= maximumDrafts &&
                snapshot.drafts.map { it.identity }.toSet().size == snapshot.drafts.size,
        )
        snapshot.activeIdentity?.let(::requireValidIdentity)
        // A clock set before the epoch still yields a non-negative timestamp.
        val now = System.currentTimeMillis().coerceAtLeast(0)
        val records = mutableListOf(
            Draft(
                id = indexId,
                recipient = "",
                body = JSONObject()
                    .put("version", 1)
                    .put("kind", "veilid-drafts")
                    .put("active", snapshot.activeIdentity.orEmpty())
                    .toString(),
                transport = null,
                updatedAt = now,
            ),
        )
        snapshot.drafts.forEach { draft ->
            require(draft.contact > 0)
            requireValidIdentity(draft.identity)
            records += Draft(
                id = rowId("body", draft.identity),
                recipient = draft.identity,
                body = draft.body,
                transport = DraftTransport.VEILID,
                updatedAt = now,
            )
            // The metadata row is built last for each draft, so the attachment and pending fields
            // can be added before it is serialised.
            val metadata = JSONObject()
                .put("version", 1)
                .put("kind", "veilid-draft")
                .put("contact", draft.contact)
                .put("identity", draft.identity)
                .put("reply", draft.reply.orEmpty())
            // The reply has already been written into the JSON, but a non-canonical value still
            // aborts the save before any row reaches storage.
            draft.reply?.let(::requireCanonicalUuid)
            draft.attachment?.let { attachment ->
                requireCanonicalUuid(attachment.id)
                requireCanonicalUuid(attachment.nativeToken)
                require(attachment.size in 1..maxAttachmentBytes)
                metadata.put(
                    "attachment",
                    JSONObject()
                        .put("id", attachment.id)
                        .put("token", attachment.nativeToken)
                        .put(
                            "name",
                            safeVeilidAttachmentName(attachment.name),
                        )
                        .put(
                            "mime",
                            safeVeilidAttachmentMime(attachment.mime),
                        )
                        .put("size", attachment.size),
                )
            }
            // A pending send must belong to the same contact and identity as its draft, because
            // load rebuilds it from the draft's fields.
            draft.pending?.let { pending ->
                require(
                    pending.contact == draft.contact &&
                        pending.identity == draft.identity,
                )
                requireCanonicalUuid(pending.id)
                pending.attachment?.let(::requireCanonicalUuid)
                pending.reply?.let(::requireCanonicalUuid)
                records += Draft(
                    id = rowId("pending-body", draft.identity),
                    recipient = draft.identity,
                    body = pending.text,
                    transport = DraftTransport.VEILID,
                    updatedAt = now,
                )
                metadata.put(
                    "pending",
                    JSONObject()
                        .put("id", pending.id)
                        .put(
                            "attachment",
                            pending.attachment.orEmpty(),
                        )
                        .put(
                            "reply",
                            pending.reply.orEmpty(),
                        ),
                )
                // The revision and hash are added only when present, which gives load its "absent
                // means null" case.
                pending.contextRevision?.let { revision ->
                    require(revision >= 0)
                    metadata.getJSONObject("pending").put(
                            "revision",
                            revision,
                        )
                }
                pending.contextHash?.let { hash ->
                    require(hash.isNotBlank() && hash.length <= 128 && hash.none(Char::isISOControl))
                    metadata.getJSONObject("pending").put("context_hash", hash)
                }
            }
            records += Draft(
                id = rowId("metadata", draft.identity),
                recipient = "",
                body = metadata.toString(),
                transport = null,
                updatedAt = now,
            )
        }
        // All rows are handed over in a single call, built only after every validation has passed.
        storage.save(records)
    }

    // Deterministic row id derived from the row kind and the draft identity.
    private fun rowId(kind: String, identity: String) =
        UUID.nameUUIDFromBytes("veilid-editor:$kind:$identity".toByteArray()).toString()

    /**
     * UUID.fromString also accepts forms such as upper-case hex; comparing against toString, which
     * is lower case, rejects anything except the canonical lower-case form.
     */
    private fun requireCanonicalUuid(value: String) {
        require(UUID.fromString(value).toString() == value)
    }

    /**
     * An identity must be non-blank, at most 256 characters long and free of control characters.
     */
    private fun requireValidIdentity(value: String) {
        require(value.isNotBlank() && value.length <= 256 && value.none(Char::isISOControl))
    }

    /**
     * Members here are shared across all store instances in the process, so stores that use the
     * same namespace share one lease counter.
     */
    private companion object {
        const val maximumDrafts = 32
        private val writerLock = Any()
        /**
         * Read and written only inside synchronized(writerLock).
         */
        private val writerLeases = mutableMapOf<String, Long>()
        private val indexId = UUID.nameUUIDFromBytes(
            "veilid-editor:navigation".toByteArray(),
        ).toString()
    }

    // Each claim bumps the namespace's lease so that older writers are rejected on save.
    fun claimWriter(): Long = synchronized(writerLock) {
        // Counting starts at 1: the first claim returns 1 and the next returns 2, after which a
        // save that still carries lease 1 is refused.
        val lease = (writerLeases[namespace] ?: 0) + 1
        writerLeases[namespace] = lease
        lease
    }
}
