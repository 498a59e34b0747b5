/*
 * Holds the Compose state for the MMS screens: the stored records, the open record with its thread
 * history, and the busy, problem and confirm flags that gate user actions. Actions that create or
 * change rows run their row work on the IO dispatcher, and most of them do it inside the writes
 * mutex so that saves and edits happen one at a time. Each action then calls reload(). A
 * navigation epoch lets external imports that finish late avoid replacing a record the user has
 * since left. The id of the open record is kept in private preferences, and restoring starts from
 * that saved value.
 */
package org.fenvirex.communicator

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID

class MmsViewModel @JvmOverloads internal constructor(
    application: Application,
    internal val core: MmsCore = MmsCore(application),
    private val navigationName: String = "carrier-mms-navigation",
) : AndroidViewModel(application) {
    var records by mutableStateOf<List<MmsRecord>>(emptyList())
        internal set
    var current by mutableStateOf<MmsRecord?>(null)
        internal set
    var history by mutableStateOf<List<SmsMessage>>(emptyList())
        private set
    /**
     * Most actions return early while busy is true. Each finally block sets busy back to whether
     * any external import is still running, not simply to false.
     */
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf(false)
        internal set
    /**
     * Set only by askSend and cleared by a successful send or by cancelConfirm. While it is true,
     * address, body, attach and removeMedia do nothing.
     */
    var confirm by mutableStateOf(false)
        private set
    /**
     * This is the default SMS subscription read when askSend ran. send uses it, so a message goes
     * out on the subscription that was reviewed, not the one current at send time.
     */
    var reviewedSubscription by mutableStateOf<SmsSubscription?>(null)
        private set

    /**
     * The "id" key stores the id of the open record. open, openRecord, importExternal,
     * appendSharedDraft and reviewRetry write it, and back removes it.
     */
    private val prefs = application.getSharedPreferences(navigationName, Context.MODE_PRIVATE)
    /**
     * Serialises row writes. persist, open, importExternal, chooseOtherRecipient,
     * appendSharedDraft, attach, removeMedia and send take it. download, finishSavedDownload and
     * reviewRetry do not.
     */
    private val writes = Mutex()
    /**
     * The pending debounced or flushed persist. It is cancelled before each new write is
     * scheduled, and by attach and send.
     */
    private var writeJob: Job? = null
    internal var restoring: String? = prefs.getString("id", null)
    /**
     * Each reload() call takes the next value and passes it to the suspending reload overload.
     */
    internal var reloadRevision = 0L
    /**
     * Every navigation action increments this. importExternal compares it with the value it
     * captured to tell whether the user moved on while the import was running.
     */
    private var navigationEpoch = 0L
    /**
     * Counts imports still in flight, capped at 3 by importExternal.
     */
    private var externalImports = 0
    /** An attachment pick asked for from the new-message screen, waiting for the conversation to open the picker. */
    var attachmentStage by mutableStateOf(MmsAttachmentStage())
        private set
    var acceptedShareId by mutableStateOf<String?>(null)
        private set
    var failedShareId by mutableStateOf<String?>(null)
        private set

    init {
        viewModelScope.launch { MmsEvents.revision.collect(MmsViewModelReloadCollector(this@MmsViewModel)) }
    }

    val active: Boolean get() = current != null
    /**
     * A draft is listed only if it has a body, an attachment or a non-blank address. A body made
     * only of spaces still counts because it is not empty.
     */
    val drafts: List<MmsRecord> get() = records.filter {
        it.state == MmsState.DRAFT && (it.body.isNotEmpty() || it.attachment.isNotEmpty() || it.address.isNotBlank())
    }
    /**
     * Records that carry a download location and are not yet RECEIVED.
     */
    val notices: List<MmsRecord> get() = records.filter {
        it.location.isNotEmpty() && it.state != MmsState.RECEIVED
    }


    fun reload() {
        val revision = ++reloadRevision
        viewModelScope.launch { reload(revision) }
    }

    /**
     * The thread comes from the open record or, failing that, from the message whose MMS id
     * matches the record's provider id. If no thread is found, the history is cleared.
     */
    fun updateHistory(messages: List<SmsMessage>) {
        val draft = current ?: return
        val thread = draft.thread ?: draft.provider?.let { id ->
            messages.firstOrNull { it.mms?.id == id }?.threadId
        }
        if (thread == null) {
            history = emptyList()
            return
        }
        // Stores the found thread on the record, so later calls can skip the provider lookup.
        if (draft.thread == null) {
            current = draft.copy(thread = thread)
        }
        history = messages.filter { it.threadId == thread }.sortedWith(historyOrder())
    }

    fun open(
        address: String = "",
        body: String = "",
        threadId: Long? = null,
        onTransferProblem: () -> Unit = {},
        onSent: () -> Unit = {},
    ) {
        // If another action is running, the caller is told through onTransferProblem at once and
        // no coroutine is started.
        if (busy) { onTransferProblem(); return }
        ++navigationEpoch
        restoring = null
        busy = true
        problem = false
        viewModelScope.launch {
            try {
                writes.withLock {
                    val draft = withContext(Dispatchers.IO) { OpenDraftRowAction(this@MmsViewModel, address, body, threadId)() }
                    current = draft
                    // commit() writes synchronously. A failed commit throws inside the try, so it
                    // is reported as a problem and onSent is not called.
                    check(prefs.edit().putString("id", draft.id).commit())
                    onSent()
                    reload()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problem = true
                onTransferProblem()
            } finally {
                // Stay busy while external imports are still running.
                busy = externalImports > 0
            }
        }
    }

    fun openRecord(id: String) {
        ++navigationEpoch
        restoring = null
        // navigationEpoch and restoring have already changed before this lookup. An id not found
        // in records still counts as navigation.
        val draft = records.firstOrNull { it.id == id } ?: return
        current = draft
        prefs.edit().putString("id", id).apply()
        reload()
    }

    fun viewThread(thread: SmsThread) {
        ++navigationEpoch
        restoring = null
        // Uses the newest message that has MMS data. The record built from it gets a fresh random
        // id, is not stored in preferences, and the history uses the thread's message order as
        // given.
        val latest = thread.messages.lastOrNull { it.mms != null } ?: return
        current = MmsRecord(
            id = UUID.randomUUID().toString(),
            state = MmsState.RECEIVED,
            sub = latest.subscriptionId,
            address = thread.address,
            provider = latest.mms!!.id,
            detail = getApplication<Application>().getString(R.string.mms_group_number_unknown),
            thread = thread.id,
        )
        history = thread.messages
    }

    fun back() {
        ++navigationEpoch
        restoring = null
        // flush captures current before it is set to null below, so an unsaved edit on the record
        // being left is still persisted.
        flush()
        current = null
        history = emptyList()
        confirm = false
        prefs.edit().remove("id").apply()
    }

    /**
     * Returns false without doing anything when three imports are already running. A true result
     * only means the import started. Its outcome arrives later through acceptedShareId or
     * failedShareId.
     */
    fun importExternal(input: ExternalMms, id: String): Boolean {
        if (externalImports >= 3) return false
        val epoch = ++navigationEpoch
        // Captured before launch and passed to the import action as the record that was open when
        // the share arrived.
        val previous = current
        ++externalImports
        busy = true
        problem = false
        restoring = null
        viewModelScope.launch {
            try {
                writes.withLock {
                    var row = withContext(Dispatchers.IO) { ImportExternalRowAction(previous, this@MmsViewModel, id, input)() }
                    // Only show the imported row if no navigation happened since the import started.
                    if (epoch == navigationEpoch) {
                        current = row
                        history = emptyList()
                        check(prefs.edit().putString("id", row.id).commit())
                    }
                    // Streamed content is added only to a draft still marked sharePending. A
                    // failure here sets problem but the share is still reported as accepted.
                    if (input.stream != null && row.state == MmsState.DRAFT && row.sharePending) {
                        try { row = withContext(Dispatchers.IO) { ImportExternalDraftAction(this@MmsViewModel, input, row)() } }
                        catch (error: CancellationException) { throw error }
                        catch (_: Exception) { problem = true }
                    }
                    // The row may have changed in the step above, so it is shown again under the
                    // same epoch check.
                    if (epoch == navigationEpoch) current = row
                    records = withContext(Dispatchers.IO) { RecordsLoader(this@MmsViewModel)() }
                    acceptedShareId = id
                }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            problem = true
            failedShareId = id
        } finally {
            --externalImports
            busy = externalImports > 0
        }
        }
        return true
    }

    /**
     * Opens the draft for the recipients typed on the new-message screen, with its text, and marks
     * an attachment pick as staged. done(true) when the draft could not be opened.
     */
    fun pickAttachment(sms: SmsUiState, done: (Boolean) -> Unit) {
        // If the recipient text cannot be parsed, the draft opens with no address rather than
        // failing.
        val to = try { MmsCodec.addresses(sms.recipientQuery.text).joinToString(";") } catch (_: Exception) { "" }
        attachmentStage = MmsAttachmentStage(staged = true)
        // When open fails, or is refused because the model is busy, the staged pick is reset and
        // done(true) is called. Otherwise done(false) is called after the draft id is saved.
        open(to, sms.body.text, onTransferProblem = { attachmentStage = MmsAttachmentStage(); done(true) }, onSent = { done(false) })
    }

    fun clearAttachment() { attachmentStage = MmsAttachmentStage() }

    /**
     * Works on the record captured before the lock is taken. This action and appendSharedDraft do
     * not clear problem first.
     */
    fun chooseOtherRecipient() {
        val draft = current ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                writes.withLock {
                    val row = withContext(Dispatchers.IO) { ChooseOtherRecipientRow(this@MmsViewModel, draft)() }
                    current = row
                    reload()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problem = true
            } finally {
                busy = externalImports > 0
            }
        }
    }

    fun appendSharedDraft() {
        val draft = current ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                writes.withLock {
                    val row = withContext(Dispatchers.IO) { AppendSharedDraftRow(this@MmsViewModel, draft)() }
                    current = row
                    // current was just assigned a non-null row, so the saved id follows the row
                    // the action returned.
                    current?.let { prefs.edit().putString("id", it.id).apply() }
                    reload()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problem = true
            } finally {
                busy = externalImports > 0
            }
        }
    }


    /**
     * Edits only apply to an idle draft that is not awaiting confirmation. The address is cut to
     * 5140 characters. Any change to the address drops the thread and its history, because the
     * recipients may now belong to a different thread.
     */
    fun address(value: String) { val draft = current?.takeIf { it.state == MmsState.DRAFT && !busy && !confirm } ?: return; current = draft.copy(address = value.take(5140), thread = if (value == draft.address) draft.thread else null); if (value != draft.address) history = emptyList(); scheduleWrite() }
    /**
     * The body is cut to 12000 characters and saved through the same debounce.
     */
    fun body(value: String) { val draft = current?.takeIf { it.state == MmsState.DRAFT && !busy && !confirm } ?: return; current = draft.copy(body = value.take(12000)); scheduleWrite() }
    /**
     * Each edit cancels the previous timer. For example, typing three characters 100 ms apart
     * saves only once, 250 ms after the last one.
     */
    private fun scheduleWrite() { writeJob?.cancel(); val draft = current; writeJob = viewModelScope.launch { delay(250); persist(draft) } }
    /**
     * Saves without the delay, replacing any pending debounced save.
     */
    fun flush() { writeJob?.cancel(); val draft = current; writeJob = viewModelScope.launch { persist(draft) } }
    /**
     * scheduleWrite passes the draft of the last edit, so opening another record or a thread
     * within the 250 ms debounce still saves the edited draft.
     */
    private suspend fun persist(captured: MmsRecord? = current) {
        writes.withLock {
            // Only drafts are saved. A null or non-draft capture just passes through the lock.
            val draft = captured?.takeIf { it.state == MmsState.DRAFT }
            if (draft != null) try {
                val row = withContext(Dispatchers.IO) { core.saveDraft(draft.address, draft.body, null, draft.id, thread = draft.thread) }
                // Data-class equality means a newer edit made while the save ran is not
                // overwritten by the saved row.
                if (current == draft) current = row
                records = withContext(Dispatchers.IO) { core.records() }
                problem = false
            } catch (error: CancellationException) {
                throw error
            } catch (conflict: MmsDraftConflict) {
                // Keep the local body under the address reported by the conflict.
                try {
                    val row = withContext(Dispatchers.IO) { core.keepConflict(draft.id, conflict.address, draft.body) }
                    // Unlike the normal path, this matches by id, so the resolved row replaces the
                    // record even if it was edited meanwhile.
                    if (current?.id == draft.id) current = row
                    reload()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) { problem = true }
            } catch (_: Exception) { problem = true }
        }
    }

    /**
     * Cancels the pending debounced save, and the draft is read from current only once the lock is
     * held.
     */
    fun attach(uri: Uri) { if (!busy && !confirm && current?.state == MmsState.DRAFT) { busy = true; problem = false; writeJob?.cancel(); viewModelScope.launch { try { writes.withLock {
        val draft = checkNotNull(current)
        val row = withContext(Dispatchers.IO) { AttachSavedDraftAction(this@MmsViewModel, uri, draft)() }
        if (current?.id == draft.id) current = row
        reload()
    } } catch (error: CancellationException) { throw error } catch (_: Exception) { problem = true } finally { busy = externalImports > 0 } } } }

    /**
     * Unlike attach, the draft is captured before launch and the pending debounced save is not
     * cancelled.
     */
    fun removeMedia() { if (!busy && !confirm) current?.takeIf { it.state == MmsState.DRAFT }?.let { draft ->
        busy = true
        viewModelScope.launch { try { writes.withLock {
            val row = withContext(Dispatchers.IO) { saveRemovedMediaDraft(draft) }
            if (current?.id == draft.id) current = row; reload()
        } } catch (error: CancellationException) { throw error } catch (_: Exception) { problem = true } finally { busy = externalImports > 0 } }
    } }

    /**
     * Any failure in these checks only sets problem. An address that does not parse, a pending
     * share, or a draft with neither text nor attachment all keep confirm false.
     */
    fun askSend() { if (busy) return; val draft = current ?: return; try { MmsCodec.addresses(draft.address); check(!draft.sharePending && draft.shareAddress.isEmpty()); check(draft.body.isNotBlank() || draft.attachment.isNotEmpty())
        // checkNotNull throws when there is no default SMS subscription, which is also reported as
        // a problem.
        reviewedSubscription = checkNotNull(SmsAccess.snapshot(getApplication()).defaultSmsSubscription); confirm = true
    } catch (_: Exception) { problem = true } }
    /**
     * Ignored while busy, so confirmation cannot be dismissed while a send is running.
     */
    fun cancelConfirm() { if (!busy) confirm = false }
    /**
     * If sending fails, confirm stays true and reviewedSubscription is kept.
     */
    fun send() { if (busy || !confirm) return; busy = true; writeJob?.cancel(); viewModelScope.launch { try { writes.withLock {
        val draft = checkNotNull(current); val subscription = checkNotNull(reviewedSubscription)
        val row = withContext(Dispatchers.IO) { sendDraftRow(draft, subscription) }
        current = row; confirm = false; reload()
    } } catch (error: CancellationException) { throw error } catch (_: Exception) { problem = true } finally { busy = externalImports > 0 } } }

    /**
     * The returned row is not assigned. The updated state reaches the screen only through
     * reload().
     */
    fun download() { if (!busy) current?.let { draft -> busy = true; viewModelScope.launch { try { withContext(Dispatchers.IO) { DownloadRow(this@MmsViewModel, draft)() }; reload() } catch (error: CancellationException) { throw error } catch (_: Exception) { problem = true } finally { busy = externalImports > 0 } } } }

    fun finishSavedDownload() { if (!busy) current?.let { draft -> busy = true; viewModelScope.launch {
        try { withContext(Dispatchers.IO) { FinishSavedDownloadRow(this@MmsViewModel, draft)() }; reload() }
        catch (error: CancellationException) { throw error }
        catch (_: Exception) { problem = true }
        finally { busy = externalImports > 0 }
    } } }

    /**
     * The returned row becomes the open record and its id is saved with apply(), which writes
     * asynchronously.
     */
    fun reviewRetry() { if (!busy) current?.let { draft -> busy = true; viewModelScope.launch { try { val row = withContext(Dispatchers.IO) { reviewRetryRow(draft) }; current = row; current?.let { prefs.edit().putString("id", it.id).apply() }; reload() } catch (error: CancellationException) { throw error } catch (_: Exception) { problem = true } finally { busy = externalImports > 0 } } } }
}

/**
 * staged is true between an attachment pick requested from the new-message screen and
 * clearAttachment or a failed open.
 */
data class MmsAttachmentStage(val staged: Boolean = false)

/** Thread history order: oldest first, ties by id. */
internal fun historyOrder(): Comparator<SmsMessage> = compareBy<SmsMessage> { it.dateMillis }.thenBy { it.id }
