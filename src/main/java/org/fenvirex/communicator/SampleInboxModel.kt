/*
 * Holds the sample inbox screen's state and turns user actions into new persisted workspace
 * snapshots. Each action builds a changed copy of the workspace and passes it to update, which
 * bumps a revision counter, rebuilds the exposed state through render, and queues a save either at
 * once or after a 180 ms debounce. A single coroutine drains a conflated channel, so saves never
 * overlap and skipped intermediate snapshots are never written. The workspace cannot change until
 * load has restored it and generated the base conversations, and a failed load or save leaves a
 * message in state that retry acts on.
 */
package org.fenvirex.communicator

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SampleInboxModel @JvmOverloads constructor(
    application: Application,
    private val store: SampleInboxStore = SampleInboxStore(application),
) : AndroidViewModel(application) {
    /**
     * The single snapshot the UI reads. render rewrites most fields from the workspace, while
     * dialog, preview, message, opening and saving are set directly by actions.
     */
    var state by mutableStateOf(SampleInboxState())
        private set

    /**
     * Only editComposerValue sets this, after its edit. open, editComposer and addSample reset it
     * to null.
     */
    var composerComposition by mutableStateOf<TextRange?>(null)
        private set

    /**
     * Each change replaces the workspace with a copy rather than mutating it, which lets render
     * detect changes by reference.
     */
    private var workspace = SampleWorkspace()
    private var base: List<SampleConversation> = emptyList()
    /**
     * These fields memoize render. The merged conversations are rebuilt only when base or the
     * flags or added maps are different objects (checked with !==). The visible list is rebuilt
     * only when that merged list, the query or the filter changes.
     */
    private var cachedBase: List<SampleConversation>? = null
    private var cachedFlags: Map<String, SampleFlags>? = null
    private var cachedAdded: Map<String, List<SampleAddedMessage>>? = null
    private var cachedConversations: List<SampleConversation> = emptyList()
    private var visibleSource: List<SampleConversation>? = null
    private var visibleQuery: String? = null
    private var visibleFilter: SampleFilter? = null
    private var cachedVisible: List<SampleConversation> = emptyList()
    /**
     * Becomes true only after a successful load. update, flush and setDatasetSize return early
     * until then, so workspace changes made while opening are dropped.
     */
    private var loaded = false
    /**
     * revision counts accepted updates and committedRevision is the newest revision saved; equal
     * values mean nothing is pending. Example: three quick edits take revision from 4 to 7, while
     * committedRevision stays 4 until the save of 7 succeeds.
     */
    private var revision = 0L
    private var committedRevision = 0L
    /**
     * Set by retry so that the next save re-reads the store first. The writer loop resets it as
     * soon as it takes a request.
     */
    private var retryReadRequested = false
    private var delayedSave: Job? = null
    /**
     * Holds the flags captured before the last archive action, keyed by conversation id. While it
     * is non-null, undo is offered.
     */
    private var archiveUndo: Map<String, SampleFlags>? = null
    /**
     * CONFLATED keeps only the newest unsent request, so trySend succeeds without suspending and a
     * burst of flushes collapses into one write of the latest snapshot.
     */
    private val writes = Channel<Pair<Long, SampleWorkspace>>(Channel.CONFLATED)

    // Saves run one at a time; only the latest queued revision is written, and a retry re-reads the store first.
    init { viewModelScope.launch { for ((requestedRevision, requested) in writes) { val read = retryReadRequested; retryReadRequested = false; try { withContext(Dispatchers.IO) { if (read) store.load(); store.save(requested) }; committedRevision = requestedRevision; if (requestedRevision == revision) state = state.copy(saving = false, message = null) } catch (error: Exception) { if (error is CancellationException) throw error; state = state.copy(saving = false, message = "Sample workspace could not be saved. Existing data has been kept.") } } }; load() }

    /**
     * Reads the workspace on IO, then generates the base conversations for its dataset size on
     * Default. Only after both succeed does it assign them, set loaded and render. If either step
     * throws, loaded stays false and retry calls load again. Cancellation is rethrown so that
     * leaving the scope isn't reported as a failure.
     */
    private fun load() { state = state.copy(opening = true, message = null); viewModelScope.launch { try { val restored = withContext(Dispatchers.IO) { store.load() }; val restoredBase = withContext(Dispatchers.Default) { SampleData.conversations(restored.datasetSize) }; workspace = restored; base = restoredBase; loaded = true; render(); state = state.copy(opening = false) } catch (error: Exception) { if (error is CancellationException) throw error; state = state.copy(opening = false, message = "Sample workspace could not be opened. Existing data has been kept.") } } }

    /**
     * Merges each base conversation with its stored flags, falling back to the sample's own unread
     * value, and appends its added messages. Each added message takes the transport of the
     * conversation's first message and resolves its attachment by id, getting null when the id is
     * unknown.
     */
    private fun render() { if (cachedBase !== base || cachedFlags !== workspace.flags || cachedAdded !== workspace.added) { cachedConversations = base.map { sample -> val flags = workspace.flags[sample.id] ?: SampleFlags(unread = sample.unread); val added = workspace.added[sample.id].orEmpty().map { message -> SampleMessage(message.id, message.text, true, sample.messages.first().transport, SampleData.attachments.firstOrNull { it.id == message.attachmentId }, message.timestamp) }; sample.copy(messages = sample.messages + added, pinned = flags.pinned, archived = flags.archived, blocked = flags.blocked, unread = flags.unread) }; cachedBase = base; cachedFlags = workspace.flags; cachedAdded = workspace.added }; if (visibleSource !== cachedConversations || visibleQuery != workspace.query || visibleFilter != workspace.filter) {
 cachedVisible = SampleData.visible(cachedConversations, workspace.filter, workspace.query)
 visibleSource = cachedConversations
 visibleQuery = workspace.query
 visibleFilter = workspace.filter
}
 // The composer and timeline scroll come from the open conversation's draft and anchor, or from
 // defaults when nothing is open or saved. canUndoArchive is derived here, so it changes only when
 // render runs.
 val draft = workspace.openId?.let { workspace.drafts[it] } ?: SampleDraft(); val anchor = workspace.openId?.let { workspace.timelines[it] } ?: SampleAnchor(); state = state.copy(datasetSize = workspace.datasetSize, filter = workspace.filter, query = workspace.query, conversations = cachedConversations, visibleConversations = cachedVisible, selectedIds = workspace.selectedIds, openId = workspace.openId, composerText = draft.text, composerAttachment = SampleData.attachments.firstOrNull { it.id == draft.attachmentId }, composerSelectionStart = draft.selectionStart, composerSelectionEnd = draft.selectionEnd, canUndoArchive = archiveUndo != null, inboxIndex = workspace.inbox.index, inboxOffset = workspace.inbox.offset, timelineIndex = anchor.index, timelineOffset = anchor.offset) }

    // Applies a workspace change and schedules a save, either at once or after a short debounce.
    private fun update(value: SampleWorkspace, flush: Boolean = false) { if (!loaded || value == workspace) return; workspace = value; revision++; render(); state = state.copy(saving = true); delayedSave?.cancel(); if (flush) flush() else delayedSave = viewModelScope.launch { delay(180L); writes.trySend(revision to workspace) } }
    /**
     * Cancels any pending debounce and sends the current snapshot now. When revision equals
     * committedRevision, the last accepted change is already saved and nothing is sent.
     */
    fun flush() { delayedSave?.cancel(); if (!loaded || revision == committedRevision) return; writes.trySend(revision to workspace) }
    /**
     * Handles three cases. If nothing has loaded yet, it reloads. If nothing is unsaved, it just
     * clears the message and the saving flag. Otherwise it asks the writer to re-read the store
     * before saving the current revision.
     */
    fun retry() { if (!loaded) { load(); return }; if (revision == committedRevision) { state = state.copy(message = null, saving = false); return }; retryReadRequested = true; state = state.copy(saving = true); flush() }

    /**
     * Unknown ids are ignored. Opening clears the selection and stores unread as false for that
     * conversation, saving at once; dialog and preview are closed after the update.
     */
    fun open(id: String) { val sample = state.conversations.firstOrNull { it.id == id } ?: return; composerComposition = null; update(workspace.copy(selectedIds = emptySet(), openId = id, flags = workspace.flags + (id to currentFlags(sample).copy(unread = false))), flush = true); state = state.copy(dialog = null, preview = null) }
    /**
     * Each call steps back one layer only, checked in this order: preview, dialog, open
     * conversation, selection, then a non-empty search.
     */
    fun back() { when { state.preview != null -> closePreview(); state.dialog != null -> closeDialog(); workspace.openId != null -> update(workspace.copy(openId = null), true); workspace.selectedIds.isNotEmpty() -> clearSelection(); workspace.query.isNotEmpty() -> search("") } }
    /**
     * The query is cut to 256 characters. Changing it clears the selection and resets the inbox
     * scroll anchor to its default.
     */
    fun search(value: String) { update(workspace.copy(query = value.take(256), selectedIds = emptySet(), inbox = SampleAnchor())) }
    fun setFilter(value: SampleFilter) { update(workspace.copy(filter = value, selectedIds = emptySet(), inbox = SampleAnchor())) }
    fun toggleSelection(id: String) { state.conversations.firstOrNull { it.id == id } ?: return; val selected = if (id in workspace.selectedIds) workspace.selectedIds - id else workspace.selectedIds + id; update(workspace.copy(selectedIds = selected)) }
    fun clearSelection() { update(workspace.copy(selectedIds = emptySet())) }
    /**
     * Selects only the conversations the current filter and query show.
     */
    fun selectAll() { update(workspace.copy(selectedIds = state.visibleConversations.map { it.id }.toSet())) }
    private fun currentFlags(sample: SampleConversation) = SampleFlags(sample.pinned, sample.archived, sample.blocked, sample.unread)
    /**
     * Transforms the current flags of those listed ids that still exist, merges them over the
     * stored flags, clears the selection and saves immediately.
     */
    private fun setFlags(ids: Set<String>, transform: (SampleFlags) -> SampleFlags) { val changed = state.conversations.filter { it.id in ids }.associate { it.id to transform(currentFlags(it)) }; update(workspace.copy(flags = workspace.flags + changed, selectedIds = emptySet()), true) }
    /**
     * Pins every selected conversation if any of them is unpinned, otherwise unpins them all.
     * Example: one pinned and one unpinned both become pinned, and a second call unpins both.
     */
    fun pinSelected() { val applyPin = state.conversations.any { it.id in workspace.selectedIds && !it.pinned }; setFlags(workspace.selectedIds) { it.copy(pinned = applyPin) } }
    fun archiveSelected() { archive(workspace.selectedIds) }
    fun archive(id: String) { archive(setOf(id)) }
    /**
     * Records the previous flags for undo before changing them. Archives every conversation unless
     * all are already archived, in which case all are unarchived.
     */
    private fun archive(ids: Set<String>) { val selected = state.conversations.filter { it.id in ids }; if (selected.isEmpty()) return; archiveUndo = selected.associate { it.id to currentFlags(it) }; val archived = selected.all { it.archived }; setFlags(ids) { it.copy(archived = !archived) } }
    /**
     * Restores only the archived bit, keeping the other flags as they are now, so a conversation
     * marked unread after archiving stays unread. The record is cleared before update, so render
     * reports that no undo is available.
     */
    fun undoArchive() { val previous = archiveUndo ?: return; archiveUndo = null; val changed = state.conversations.filter { it.id in previous }.associate { val old = previous.getValue(it.id); it.id to currentFlags(it).copy(archived = old.archived) }; update(workspace.copy(flags = workspace.flags + changed), true) }
    fun markUnreadSelected() { setFlags(workspace.selectedIds) { it.copy(unread = true) } }
    fun markUnread(id: String) { setFlags(setOf(id)) { it.copy(unread = true) } }
    /**
     * Only opens the confirmation. confirmBlock then applies the flag to the selection as it
     * stands at that moment.
     */
    fun askBlockSelected() { if (workspace.selectedIds.isNotEmpty()) state = state.copy(dialog = SampleDialog.CONFIRM_BLOCK) }
    fun confirmBlock() { setFlags(workspace.selectedIds) { it.copy(blocked = true) }; closeDialog() }
    fun unblockSelected() { setFlags(workspace.selectedIds) { it.copy(blocked = false) } }
    /**
     * Text is cut to 16,000 chars, and a trailing high surrogate is dropped, so a pair split at
     * the limit vanishes whole. Any other unpaired surrogate fails the UTF-8 check and the edit is
     * rejected, keeping the old draft. Selection bounds are clamped to the kept text.
     */
    fun editComposer(text: String, selectionStart: Int = text.length, selectionEnd: Int = selectionStart) { composerComposition = null; val openId = workspace.openId ?: return; val old = workspace.drafts[openId] ?: SampleDraft(); val snapshot = text.take(16_000).let { it.takeUnless { value -> value.lastOrNull()?.isHighSurrogate() == true } ?: it.dropLast(1) }; if (!Charsets.UTF_8.newEncoder().canEncode(snapshot)) { state = state.copy(message = "The sample draft contains invalid text. Your previous text has been kept."); return }; update(workspace.copy(drafts = workspace.drafts + (openId to old.copy(text = snapshot, selectionStart = selectionStart.coerceIn(0, snapshot.length), selectionEnd = selectionEnd.coerceIn(0, snapshot.length)))), flush = false) }
    fun editComposerValue(value: TextFieldValue) { editComposer(value.text, value.selection.start, value.selection.end); composerComposition = value.composition }
    /**
     * Needs an open, unblocked conversation and a draft with non-blank text or an attachment, and
     * allows 100 added messages in total. The timestamp is the later of now and one past the
     * newest message, e.g. clock 1,000 with newest 1,500 gives 1,501.
     */
    fun addSample() { val openId = workspace.openId ?: return; val sample = state.conversations.firstOrNull { it.id == openId } ?: return; if (sample.blocked) return; val draft = workspace.drafts[openId] ?: return; if (draft.text.isBlank() && draft.attachmentId == null) return; val count = workspace.added.values.sumOf { it.size }; if (count >= 100) { state = state.copy(message = "The sample workspace holds at most 100 added messages. Your draft has been kept."); return }; val latest = maxOf(System.currentTimeMillis(), state.conversations.maxOfOrNull { it.lastMessage?.timestamp ?: 0L }?.plus(1L) ?: 0L); composerComposition = null; update(workspace.copy(added = workspace.added + (openId to (workspace.added[openId].orEmpty() + SampleAddedMessage("sample-local-${UUID.randomUUID()}", draft.text, draft.attachmentId, latest))), drafts = workspace.drafts - openId), flush = true) }
    fun showContact() { if (workspace.openId != null) state = state.copy(dialog = SampleDialog.CONTACT) }
    fun showAttachments() { if (workspace.openId != null) state = state.copy(dialog = SampleDialog.ATTACHMENTS) }
    /**
     * Unknown attachment ids are ignored. If no draft exists, one is created to hold the choice.
     */
    fun chooseAttachment(id: String) { SampleData.attachments.firstOrNull { it.id == id } ?: return; val openId = workspace.openId ?: return; update(workspace.copy(drafts = workspace.drafts + (openId to (workspace.drafts[openId] ?: SampleDraft()).copy(attachmentId = id))), flush = false); closeDialog() }
    fun removeComposerAttachment() { val openId = workspace.openId ?: return; val draft = workspace.drafts[openId] ?: return; update(workspace.copy(drafts = workspace.drafts + (openId to draft.copy(attachmentId = null))), flush = false) }
    /**
     * An unknown id sets preview to null, which closes any open preview.
     */
    fun previewAttachment(id: String) { state = state.copy(preview = SampleData.attachments.firstOrNull { it.id == id }) }
    fun closePreview() { state = state.copy(preview = null) }
    fun closeDialog() { state = state.copy(dialog = null) }
    /**
     * Prefers the open conversation when it isn't blocked, otherwise the first visible unblocked
     * one. If neither exists, no dialog appears.
     */
    fun showNotification() { val id = workspace.openId?.takeIf { open -> state.conversations.any { it.id == open && !it.blocked } } ?: state.visibleConversations.firstOrNull { !it.blocked }?.id ?: return; state = state.copy(dialog = SampleDialog.NOTIFICATION, notificationId = id) }
    fun openNotification() { state.notificationId?.let(::open); closeDialog() }
    fun replyToNotification() { openNotification() }
    /**
     * Accepts only 96, 1,000 or 10,000, and only as a change from the current size. Base is
     * regenerated on the calling thread. Selections and an open conversation missing from the new
     * set are dropped, and stored flags are kept.
     */
    fun setDatasetSize(size: Int) { if (size !in setOf(96, 1_000, 10_000) || size == workspace.datasetSize || !loaded) return; base = SampleData.conversations(size); val available = base.map { it.id }.toSet(); update(workspace.copy(datasetSize = size, selectedIds = workspace.selectedIds intersect available, openId = workspace.openId?.takeIf { it in available }, inbox = SampleAnchor()), flush = true) }
    /**
     * Clamps the index to 0..1,000 and the offset to 0..100,000. The save is debounced.
     */
    fun rememberInboxScroll(index: Int, offset: Int) { update(workspace.copy(inbox = SampleAnchor(index.coerceIn(0, 1_000), offset.coerceIn(0, 100_000)))) }
    fun hasTimelineAnchor(id: String) = id in workspace.timelines
    /**
     * Anchors are kept per open conversation, with the index clamped to 0..20,000.
     */
    fun rememberTimelineScroll(index: Int, offset: Int) { val openId = workspace.openId ?: return; update(workspace.copy(timelines = workspace.timelines + (openId to SampleAnchor(index.coerceIn(0, 20_000), offset.coerceIn(0, 100_000))))) }
}
