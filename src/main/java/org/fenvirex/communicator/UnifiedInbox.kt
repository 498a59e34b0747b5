/*
 * Builds one inbox list from carrier SMS threads, SMS drafts, MMS records, private contacts and
 * groups, filtered by a search needle and an inbox filter. Each source is mapped to InboxRow on
 * its own: carrier sources are skipped under the VEILID filter, and private sources are skipped
 * under the SMS filter or when no identity is set. The rows are then merged and sorted newest
 * first. Small helpers handle matching, message visibility, previews and second-to-millisecond
 * conversion, and isCurrent checks whether a route still points at something in the given state.
 */
package org.fenvirex.communicator

/**
 * Of the four route kinds handled by isCurrent, only Sms and SmsDraft give true.
 */
internal fun InboxRoute.isCarrier(): Boolean = this is InboxRoute.Sms || this is InboxRoute.SmsDraft

internal fun unifiedInbox(
    sms: SmsUiState,
    privateState: VeilidState,
    query: String = "",
    filter: InboxFilter = InboxFilter.ALL,
    phoneBook: PhoneBook = PhoneBook(),
    privateDrafts: List<VeilidPrivateDraft> = emptyList(),
    groupDrafts: Map<String, VeilidPrivateDraft> = emptyMap(),
    privateReplies: List<PrivateReply> = emptyList(),
    carrierMms: List<MmsRecord> = emptyList(),
): List<InboxRow> {
    // The query is trimmed and capped at 256 characters. An empty needle matchesQuery every row.
    val needle = query.trim().take(256)
    // Reply drafts come first in the sum, so associateBy, which keeps the last entry per key, lets
    // a draft from sms.drafts replace a reply draft with the same address.
    val systemDrafts = (sms.replyDrafts.map { SmsDraftPreview(it.recipient, it.body, it.updatedAt) } + sms.drafts)
        .associateBy { it.address }
    // Set of addresses that already have a thread, used to keep draft-only rows from duplicating
    // thread rows.
    val threadAddresses = sms.threads.mapTo(mutableSetOf()) { it.address }
    val systemRows = if (filter != InboxFilter.VEILID) {
        sms.threads.filter {
            // A thread matches on its address, its contact name or its draft body, or else on any
            // message body.
            it.address.matchesQuery(needle, phoneBook.find(it.address)?.name.orEmpty(), systemDrafts[it.address]?.body.orEmpty()) ||
                it.messages.any { message -> message.body.matchesQuery(needle) }
        }.map { thread ->
            val draft = systemDrafts[thread.address]
            // A draft's body replaces the latest message as the preview, and the row time is the
            // later of the two; latest message at 1000 and draft at 2500 gives millis 2500.
            InboxRow(
                key = "sms:${thread.id}", title = phoneBook.find(thread.address)?.name ?: thread.address,
                preview = draft?.body ?: thread.latest.body, millis = maxOf(thread.latest.dateMillis, draft?.updatedAt ?: 0L),
                route = InboxRoute.Sms(thread.id), unread = thread.unread, draft = draft != null, address = thread.address,
            )
        }
    } else emptyList()
    val draftOnlyRows = if (filter != InboxFilter.VEILID) {
        // Each draft is shown either inside its thread's row or here, never in both.
        systemDrafts.values.filter { it.address !in threadAddresses }.filter {
            it.address.matchesQuery(needle, phoneBook.find(it.address)?.name.orEmpty(), it.body)
        }.map { draft ->
            // Drafts whose address has no thread yet get a row of their own.
            InboxRow(
                key = "sms-draft:${draft.address}", title = phoneBook.find(draft.address)?.name ?: draft.address,
                preview = draft.body, millis = draft.updatedAt, route = InboxRoute.SmsDraft(draft.address),
                draft = true, address = draft.address,
            )
        }
    } else emptyList()
    // MMS drafts and downloads waiting are opened by their record id ("mms:<id>").
    val mmsRows = if (filter != InboxFilter.VEILID) {
        // The row is flagged as a draft only when the record state is DRAFT.
        carrierMms.filter { it.address.matchesQuery(needle, phoneBook.find(it.address)?.name.orEmpty(), it.body) }.map { record ->
            InboxRow(
                key = "mms:${record.id}", title = phoneBook.find(record.address)?.name ?: record.address,
                preview = record.body, millis = record.time, route = InboxRoute.SmsDraft("mms:${record.id}"),
                draft = record.state == MmsState.DRAFT, address = record.address,
            )
        }
    } else emptyList()
    // Private rows also need a non-empty identity, since that identity is part of every key and
    // route.
    val privateRows = if (filter != InboxFilter.SMS && privateState.identity.isNotEmpty()) {
        privateState.contacts.filter {
            val contact = phoneBook.findIdentity(it.identity)?.name.orEmpty()
            val draft = privateDrafts.firstOrNull { candidate -> candidate.contact == it.id && candidate.identity == it.identity }?.body.orEmpty()
            // Only direct replies (group == null) for this owner, contact id and identity count
            // toward the search.
            val pending = privateReplies.firstOrNull { reply -> reply.target.owner == privateState.identity && reply.target.contact == it.id && reply.target.identity == it.identity && reply.target.group == null }?.text.orEmpty()
            listOf(contact, it.name, it.identity, draft, pending).any { value -> value.matchesQuery(needle) } ||
                    it.messages.any { message -> message.visible && listOf(message.text, message.attachment?.name.orEmpty()).any { value -> value.matchesQuery(needle) } }
        }.map { contact ->
            val last = contact.messages.lastOrNull()
            val draft = privateDrafts.firstOrNull { it.contact == contact.id && it.identity == contact.identity }
            val pending = privateReplies.firstOrNull { it.target.isCurrent(privateState) && it.target.group == null && it.target.contact == contact.id && it.target.identity == contact.identity }
            // Preview priority is a non-empty draft body, then the draft attachment name, then
            // pending reply text; an empty body with no attachment falls through to the reply.
            val preview = draft?.body?.ifEmpty { null } ?: draft?.attachment?.name ?: pending?.text
            // The key joins owner identity, contact identity and contact id. A contact with no
            // messages gets time 0, and the row counts as a draft whenever a preview was found
            // above.
            InboxRow(
                "veilid:${privateState.identity}:${contact.identity}:${contact.id}", phoneBook.findIdentity(contact.identity)?.name ?: contact.name,
                preview ?: last.preview(), last?.timestamp.secondsToMillis(), InboxRoute.Private(privateState.identity, contact.id, contact.identity),
                false, contact.verified, preview != null,
            )
        }
    } else emptyList()
    val groupRows = if (filter != InboxFilter.SMS && privateState.identity.isNotEmpty()) {
        privateState.groups.filter { group ->
            val draft = groupDrafts[group.id]?.body.orEmpty()
            val pending = privateReplies.firstOrNull { it.target.owner == privateState.identity && it.target.group == group.id }?.text.orEmpty()
            listOf(group.title, draft, pending).any { it.matchesQuery(needle) } ||
                    group.messages.any { it.visible && listOf(it.text, it.attachment?.name.orEmpty()).any { value -> value.matchesQuery(needle) } }
        }.map { group ->
            val draft = groupDrafts[group.id]?.body?.ifEmpty { null } ?: privateReplies.firstOrNull { it.target.isCurrent(privateState) && it.target.group == group.id }?.text
            InboxRow("group:${privateState.identity}:${group.id}", group.title, draft ?: group.messages.lastOrNull().preview(),
                group.messages.lastOrNull()?.timestamp.secondsToMillis(), InboxRoute.Group(privateState.identity, group.id), false, !group.frozen, draft != null)
        }
    } else emptyList()
    // Ties on millis are broken by ascending key, so two rows at time 0 always come out in the
    // same order.
    return (systemRows + draftOnlyRows + mmsRows + privateRows + groupRows).sortedWith(compareByDescending<InboxRow> { it.millis }.thenBy { it.key })
}

/**
 * Case-insensitive substring test over the receiver and every extra part; an empty needle matches
 * everything.
 */
private fun String.matchesQuery(needle: String, vararg parts: String) =
    needle.isEmpty() || listOf(this, *parts).any { it.contains(needle, ignoreCase = true) }
private val VeilidMessage.visible get() = !deleted && !expired
/**
 * A null or hidden message gives an empty preview; otherwise the attachment name is preferred over
 * the text.
 */
private fun VeilidMessage?.preview() = this.takeIf { it?.visible == true }?.let { it.attachment?.name ?: it.text }.orEmpty()
// Seconds to milliseconds, clamped so the multiplication cannot overflow.
private fun Long?.secondsToMillis() = (this ?: 0L).coerceIn(0, Long.MAX_VALUE / 1_000L) * 1_000L

/**
 * Sms routes also need the role held and read access; SmsDraft needs the address to still have a
 * draft; Private and Group need a non-empty owner equal to the current identity.
 */
internal fun InboxRoute.isCurrent(sms: SmsUiState, privateState: VeilidState) = when (this) {
    is InboxRoute.Sms -> sms.access?.roleHeld == true && sms.access.canRead && sms.threads.any { it.id == thread }
    is InboxRoute.SmsDraft -> sms.drafts.any { it.address == address } || sms.replyDrafts.any { it.recipient == address }
    is InboxRoute.Private -> owner.isNotEmpty() && privateState.identity == owner &&
            privateState.contacts.any { it.id == contact && it.identity == identity }
    is InboxRoute.Group -> owner.isNotEmpty() && privateState.identity == owner && privateState.groups.any { it.id == group }
}

internal fun InboxSelectionTarget.isCurrent(sms: SmsUiState, privateState: VeilidState) = route.isCurrent(sms, privateState)
