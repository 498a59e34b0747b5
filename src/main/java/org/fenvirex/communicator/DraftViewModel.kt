/*
 * Keeps the draft editor's state: drafts are loaded from DraftStore on the IO dispatcher and
 * shown, together with the open editor, through a Compose-observed DraftUiState. Edits bump a
 * revision counter and schedule a 250 ms autosave. Explicit saves, autosaves and deletes all queue
 * on one Mutex and recheck the state once they hold it. Scroll and selection positions are
 * mirrored into DraftNavigation after most changes and into a Bundle by saveNavigation.
 * restoreNavigation has to run before the first load finishes for a restored draft id to count.
 */
package org.fenvirex.communicator

import android.app.Application
import android.os.Bundle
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DraftViewModel @JvmOverloads constructor(
    application: Application,
    internal val store: DraftStore = DraftStore(application),
    navigationName: String = "draft-navigation",
) : AndroidViewModel(application) {
    private val preferences = FoundationPreferences(application)

    private val navigation = DraftNavigation(application, navigationName)

    /**
     * Serializes every store.save from persistEditor and deleteDraft, so two list writes never
     * overlap and each one reads the list the previous write left.
     */
    private val writes = Mutex()
    internal val protocolBridge = ProtocolBridge()

    internal var state by mutableStateOf(
        DraftUiState(
            theme = preferences.theme,
            screenPrivacy = preferences.screenPrivacy,
        )
    )
        private set

    /**
     * Plain fields rather than Compose state, seeded from what DraftNavigation stored earlier.
     */
    var composerScroll = navigation.number("composer_scroll")
        private set
    var inboxIndex = navigation.number("inbox_index")
        private set
    var inboxOffset = navigation.number("inbox_offset")
        private set
    /**
     * Id of the draft to reopen once loading ends. It starts from DraftNavigation,
     * restoreNavigation may replace it, and load clears it.
     */
    private var restoredDraftId = navigation.draftId
    var recipientSelection by mutableStateOf(
        TextRange(navigation.number("recipient_start"), navigation.number("recipient_end"))
    )
        private set
    var bodySelection by mutableStateOf(
        TextRange(navigation.number("body_start"), navigation.number("body_end"))
    )
        private set
    /**
     * Compositions are never persisted, and newDraft and openDraft reset them to null.
     */
    var recipientComposition by mutableStateOf<TextRange?>(null)
        private set
    var bodyComposition by mutableStateOf<TextRange?>(null)
        private set

    /**
     * Pending debounced autosave, cancelled by each new edit and by flush, save and deleteDraft.
     */
    private var autosaveTimer: Job? = null
    /**
     * Grows by one on each edit that changes something, so persistEditor can tell that text
     * changed while its write was running.
     */
    private var editRevision = 0L
    /**
     * Set while a delete is queued or running: persistEditor skips that id, and a finishing save
     * leaves saving true.
     */
    private var deletingId: String? = null

    init {
        load()
    }

    private fun rememberNavigation() {
        // Skipped during loading so the stored draft id and positions are not overwritten by the
        // still-empty editor before load can reopen them.
        if (!state.loading) {
            val opened = state.editor
            navigation.save(
                opened?.id,
                composerScroll,
                inboxIndex,
                inboxOffset,
                recipientSelection.start,
                recipientSelection.end,
                bodySelection.start,
                bodySelection.end,
            )
        }
    }

    fun selectRecipient(value: TextRange) {
        recipientSelection = value
        rememberNavigation()
    }

    fun selectBody(value: TextRange) {
        bodySelection = value
        rememberNavigation()
    }

    fun editRecipient(value: TextFieldValue) {
        // The edit is applied before the selection is stored. If edit rejects it, for example
        // during saving, the composition and selection still update.
        edit(recipient = value.text)
        recipientComposition = value.composition
        selectRecipient(value.selection)
    }

    fun editBody(value: TextFieldValue) {
        edit(body = value.text)
        bodyComposition = value.composition
        selectBody(value.selection)
    }

    fun rememberComposerScroll(value: Int) {
        // Negative scroll values are clamped to 0.
        composerScroll = value.coerceAtLeast(0)
        rememberNavigation()
    }

    fun rememberInboxScroll(index: Int, offset: Int) {
        inboxIndex = index.coerceAtLeast(0)
        inboxOffset = offset.coerceAtLeast(0)
        rememberNavigation()
    }

    fun restoreNavigation(bundle: Bundle?) {
        // Applies only while the first load is still pending and nothing is open. Missing keys
        // read as 0, null or false, and selections keep their DraftNavigation values.
        if (bundle != null && state.loading && state.editor == null) {
            restoredDraftId = bundle.getString("open_draft_id")
            composerScroll = bundle.getInt("composer_scroll").coerceAtLeast(0)
            inboxIndex = bundle.getInt("inbox_index").coerceAtLeast(0)
            inboxOffset = bundle.getInt("inbox_offset").coerceAtLeast(0)
            state = state.copy(
                settingsOpen = bundle.getBoolean("settings_open"),
            )
        }
    }

    fun saveNavigation(bundle: Bundle) {
        val opened = state.editor
        bundle.putString("open_draft_id", opened?.id)
        bundle.putInt("composer_scroll", composerScroll)
        bundle.putInt("inbox_index", inboxIndex)
        bundle.putInt("inbox_offset", inboxOffset)
        bundle.putBoolean("settings_open", state.settingsOpen)
        // Selections go only through rememberNavigation, not the Bundle.
        rememberNavigation()
    }

    fun openSettings() {
        if (!state.saving) state = state.copy(settingsOpen = true)
    }

    fun closeSettings() {
        state = state.copy(settingsOpen = false)
    }

    fun setTheme(value: AppTheme) {
        preferences.theme = value
        state = state.copy(theme = value)
    }

    fun setScreenPrivacy(value: Boolean) {
        preferences.screenPrivacy = value
        state = state.copy(screenPrivacy = value)
    }

    fun retry() {
        // Only runs when no load or write is in flight.
        if (!state.loading && !state.saving) load()
    }

    private fun load() {
        // A failed load sets OPEN, which blocks newDraft and openDraft until a retry succeeds.
        state = state.copy(loading = true, problem = null)
        // Dispatched, not run at once: a quick read could otherwise finish inside the constructor,
        // before the host's restoreNavigation.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val loaded = withContext(Dispatchers.IO) { store.load() }
                // Newest first. If the restored id is not among the loaded drafts, the editor
                // stays closed.
                val ordered = loaded.sortedByDescending(Draft::updatedAt)
                val restored = loaded.firstOrNull { it.id == restoredDraftId }
                state = state.copy(
                    drafts = ordered,
                    editor = restored,
                    loading = false,
                )
                val opened = state.editor
                // For example, a stored body selection of 40..50 on a reopened 30-character body
                // becomes 30..30.
                if (opened != null) {
                    // Keep restored selections inside the reopened text.
                    recipientSelection = TextRange(
                        recipientSelection.start.coerceAtMost(opened.recipient.length),
                        recipientSelection.end.coerceAtMost(opened.recipient.length),
                    )
                    bodySelection = TextRange(
                        bodySelection.start.coerceAtMost(opened.body.length),
                        bodySelection.end.coerceAtMost(opened.body.length),
                    )
                }
                // Cleared so that a later retry does not reopen the same draft.
                restoredDraftId = null
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled scope is not reported as an OPEN
                // problem.
                if (error is CancellationException) throw error
                state = state.copy(loading = false, problem = DraftProblem.OPEN)
            }
        }
    }

    fun newDraft() {
        if (state.loading || state.saving || state.problem == DraftProblem.OPEN) return
        // At 100 or more drafts, no editor opens and LIMIT is shown instead.
        if (state.drafts.size >= 100) {
            state = state.copy(problem = DraftProblem.LIMIT)
            return
        }
        composerScroll = 0
        recipientSelection = TextRange.Zero
        bodySelection = TextRange.Zero
        recipientComposition = null
        bodyComposition = null
        // The new draft has a random id, empty text and a null transport. It joins drafts only
        // once a save writes it.
        state = state.copy(
            editor = Draft(UUID.randomUUID().toString(), "", "", null, System.currentTimeMillis()),
            dirty = false,
            problem = null,
        )
        rememberNavigation()
    }

    fun openDraft(draft: Draft) {
        if (state.loading || state.saving || state.problem == DraftProblem.OPEN) return
        composerScroll = 0
        // A collapsed caret placed at the end of each text.
        recipientSelection = TextRange(draft.recipient.length)
        bodySelection = TextRange(draft.body.length)
        recipientComposition = null
        bodyComposition = null
        state = state.copy(editor = draft, dirty = false, problem = null)
        rememberNavigation()
    }

    fun edit(recipient: String? = null, body: String? = null, transport: DraftTransport? = null) {
        // A null argument keeps the current value, so this method cannot clear transport. A call
        // that changes nothing returns without bumping the revision or scheduling an autosave.
        val opened = state.editor ?: return
        if (state.saving) return
        val nextRecipient = recipient ?: opened.recipient
        val nextBody = body ?: opened.body
        val nextTransport = transport ?: opened.transport
        if (
            nextRecipient == opened.recipient &&
            nextBody == opened.body &&
            nextTransport == opened.transport
        ) {
            return
        }
        editRevision += 1
        state = state.copy(
            editor = opened.copy(
                recipient = nextRecipient,
                body = nextBody,
                transport = nextTransport,
            ),
            dirty = true,
            problem = null,
        )
        rememberNavigation()
        scheduleAutosave()
    }

    private fun scheduleAutosave() {
        // Debounce: a burst of edits 100 ms apart ends in a single write, 250 ms after the last
        // one.
        autosaveTimer?.cancel()
        autosaveTimer = viewModelScope.launch {
            delay(250)
            persistEditor(close = false, automatic = true)
        }
    }

    fun flush() {
        autosaveTimer?.cancel()
        // The write is still launched, so it may not have finished when flush returns.
        if (state.dirty) persistEditor(close = false, automatic = true)
        rememberNavigation()
    }

    fun back() {
        if (state.settingsOpen) {
            closeSettings()
            return
        }
        // The order matters: settings close first, a clean editor simply closes, and a blank draft
        // is discarded if never stored, otherwise saved blank.
        val opened = state.editor ?: return
        if (state.saving) return
        if (!state.dirty) {
            state = state.copy(editor = null, problem = null)
            rememberNavigation()
            return
        }
        if (opened.recipient.isBlank() && opened.body.isBlank() && opened.transport == null) {
            if (state.drafts.any { draft -> draft.id == opened.id }) {
                save(close = true)
            } else {
                state = state.copy(editor = null, dirty = false, problem = null)
                rememberNavigation()
            }
            return
        }
        // The editor closes only after the write succeeds and no edit arrived during it.
        save(close = true)
    }

    fun save(close: Boolean = false) {
        autosaveTimer?.cancel()
        persistEditor(close, automatic = false)
    }

    private fun persistEditor(close: Boolean, automatic: Boolean) {
        val requested = state.editor ?: return
        val requestedId = requested.id
        // The id is captured now but checked again under the lock, because another draft may have
        // been opened while this call waited.
        viewModelScope.launch {
            writes.withLock {
                try {
                    val opened = state.editor?.takeIf { draft -> draft.id == requestedId }
                        ?: return@withLock
                    // Also skipped: a draft being deleted, and an autosave with nothing dirty
                    // because an earlier save already wrote it.
                    if (state.loading || deletingId == requestedId || (!state.dirty && automatic)) {
                        return@withLock
                    }
                    // An oversized draft is not written, and the editor stays dirty so the LIMIT
                    // problem can be fixed by editing.
                    if (
                        opened.recipient.length > 256 ||
                        opened.body.length > 16000
                    ) {
                        state = state.copy(problem = DraftProblem.LIMIT)
                        return@withLock
                    }
                    // Read before the write so that edits made during the IO can be detected
                    // afterwards.
                    val revision = editRevision
                    val saved = opened.copy(updatedAt = System.currentTimeMillis())
                    // The stored copy of this id is replaced and the list re-sorted, so the saved
                    // draft moves to the top.
                    val next = state.drafts
                        .filterNot { draft -> draft.id == opened.id }
                        .plus(saved)
                        .sortedByDescending(Draft::updatedAt)
                    // Only explicit saves set saving, which is what blocks opening, editing,
                    // settings and delete. An autosave only marks autosaving.
                    state = state.copy(
                        saving = !automatic,
                        autosaving = automatic,
                        problem = null,
                    )
                    withContext(Dispatchers.IO) { store.save(next) }
                    // Edits made during the write keep the editor open and dirty.
                    val changedWhileWriting = editRevision != revision || state.editor?.id != requestedId
                    state = state.copy(
                        drafts = next,
                        editor = when {
                            // For example, if the revision was 5 at the start and an edit made it
                            // 6 during the write, the current editor stays open and dirty even
                            // with close set. That edit's own timer then writes it.
                            changedWhileWriting -> state.editor
                            close -> null
                            else -> saved
                        },
                        saving = deletingId != null,
                        autosaving = false,
                        dirty = changedWhileWriting,
                    )
                    rememberNavigation()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // The editor and dirty flag stay as they were, and drafts keeps the list from
                    // before the write.
                    state = state.copy(
                        saving = deletingId != null,
                        autosaving = false,
                        problem = DraftProblem.SAVE,
                    )
                }
            }
        }
    }

    fun askDelete() {
        if (!state.saving) state = state.copy(confirmingDelete = true)
    }

    fun cancelDelete() {
        state = state.copy(confirmingDelete = false)
    }

    fun deleteDraft() {
        val removed = state.editor ?: return
        // Setting saving and deletingId before taking the lock blocks other actions, and makes any
        // save queued for this id skip it.
        if (state.saving) return
        autosaveTimer?.cancel()
        deletingId = removed.id
        state = state.copy(
            saving = true,
            problem = null,
            confirmingDelete = false,
        )
        viewModelScope.launch {
            writes.withLock {
                try {
                    // Read under the lock so that a save which finished earlier is included. A
                    // never-saved draft leaves the list unchanged, but it is still written.
                    val next = state.drafts.filterNot { draft -> draft.id == removed.id }
                    withContext(Dispatchers.IO) { store.save(next) }
                    state = state.copy(
                        drafts = next,
                        editor = null,
                        saving = false,
                        autosaving = false,
                        dirty = false,
                    )
                    rememberNavigation()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    state = state.copy(
                        saving = false,
                        autosaving = false,
                        problem = DraftProblem.SAVE,
                    )
                } finally {
                    // Cleared whether the write succeeded, failed or was cancelled.
                    deletingId = null
                }
            }
        }
    }
}
