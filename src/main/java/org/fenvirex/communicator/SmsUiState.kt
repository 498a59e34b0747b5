/*
 * Holds the whole SMS screen state as one immutable value and derives threads, search results, the
 * open conversation and draft previews from it on every read. Messages are grouped into SmsHistory
 * when each instance is built, and retainHistory lets a new state take over the grouping of a
 * previous one.
 */
package org.fenvirex.communicator

import androidx.compose.ui.text.input.TextFieldValue

data class SmsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val access: SmsAccessState? = null,
    val messages: List<SmsMessage> = emptyList(),
    val outbox: List<SmsOutboxItem> = emptyList(),
    val providerLimitReached: Boolean = false,
    val pendingNoticeCount: Int = 0,
    val mmsHistoryLimited: Boolean = false,
    val query: TextFieldValue = TextFieldValue(),
    val openThreadId: Long? = null,
    val composing: Boolean = false,
    val outboxOpen: Boolean = false,
    val recipientQuery: TextFieldValue = TextFieldValue(),
    val recipientChosen: Boolean = false,
    val replyDraftsOpen: Boolean = false,
    val replyDrafts: List<Draft> = emptyList(),
    val deleteReplyDraft: Draft? = null,
    val recipient: TextFieldValue = TextFieldValue(),
    val body: TextFieldValue = TextFieldValue(),
    val parkedDrafts: List<SmsConversationDraft> = emptyList(),
    val editorUpdatedAt: Long = 0L,
    val subscriptionId: Int? = null,
    val scheduledAt: Long? = null,
    val undoSeconds: Int = 10,
    val segmentation: SmsSegmentation? = null,
    val review: SmsReview? = null,
    val deleteThread: Long? = null,
    val retryItem: SmsOutboxItem? = null,
    val externalDraft: SmsExternalDraft? = null,
    val confirmRecovery: Boolean = false,
    val actionBusy: Boolean = false,
    val problem: SmsProblem? = null,
    val storageProblem: Boolean = false,
    val saving: Boolean = false,
    val inboxAnchor: SmsScrollAnchor = SmsScrollAnchor(),
    val timelineAnchor: SmsScrollAnchor = SmsScrollAnchor()
) {
    val inboxIndex get() = inboxAnchor.index
    val inboxOffset get() = inboxAnchor.offset
    val timelineIndex get() = timelineAnchor.index
    val timelineOffset get() = timelineAnchor.offset

    // Declared outside the primary constructor, so it is left out of equals and copy, and each
    // copy regroups messages until retainHistory replaces it.
    private var history = SmsHistory(messages)

    // Reuses the already grouped history when the message list is the same instance.
    internal fun retainHistory(previous: SmsUiState) {
        if (messages === previous.messages) history = previous.history
    }

    val threads get() = history.threads
    // A blank query keeps all threads; otherwise the trimmed query is matched case-insensitively
    // against the address or any message body, so " ann " finds a thread from "Ann".
    val visibleThreads get() = threads.filter { query.text.isBlank() || it.address.contains(query.text.trim(), true) || it.messages.any { m -> m.body.contains(query.text.trim(), true) } }
    val currentThread get() = openThreadId?.let { history.byId[it] }
    // With no thread open, the editor recipient counts only while composing and after a recipient
    // is chosen; otherwise this is null.
    val conversationAddress get() = currentThread?.address ?: recipient.text.takeIf { composing && recipientChosen }
    val conversationMessages get() = currentThread?.messages ?: conversationAddress?.let { history.byAddress[it]?.messages }.orEmpty()
    // Gives an empty field when the editor targets a different recipient, so that draft is not
    // shown in this conversation.
    val conversationBody get() = if (recipient.text == conversationAddress) body else TextFieldValue()
    // Adds the editor's own draft only if its body is non-empty, then puts the newest first.
    val drafts get() = (parkedDrafts.map { SmsDraftPreview(it.recipient.text, it.body.text, it.updatedAt) } + listOfNotNull(body.text.takeIf { it.isNotEmpty() }?.let { SmsDraftPreview(recipient.text, it, editorUpdatedAt) })).sortedByDescending { it.updatedAt }
}
