/*
 * Holds the state behind an SMS screen and moves it between draft storage, the phone's message
 * provider and the send queue. Every change goes through the state setter. Editor changes call
 * changed(), which bumps a revision and, after a 250 ms pause, puts the persisted rows into a
 * conflated save channel that one coroutine writes on the IO dispatcher. A second conflated
 * channel folds refresh requests from the content observer, the two-second poll and finished
 * actions into one loop that reloads access, messages, outbox and reply drafts. Provider work goes
 * through action(), which lets only one run at a time. Requests that arrive before the first load
 * finishes are held and replayed afterwards.
 */
package org.fenvirex.communicator

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Each collaborator defaults to one built from the application. accessSnapshot and pendingNotices
 * are lambdas that are called whenever a value is needed, so a caller can pass in replacements.
 */
class SmsViewModel @JvmOverloads internal constructor(
    application: Application,
    internal val uiStore: DraftStore = DraftStore(application, "sms-ui"),
    internal val core: SmsCore = SmsCore(application),
    internal val accessSnapshot: () -> SmsAccessState = { SmsAccess.snapshot(application) },
    internal val pendingNotices: () -> Int = { SmsActions(application).pendingCount() },
    internal val smsActions: SmsActions = SmsActions(application),
) : AndroidViewModel(application) {
    // Compose-observable backing value; readers go through state, so every replacement triggers
    // recomposition.
    private var currentState by mutableStateOf(SmsUiState())
    var state: SmsUiState
        get() = currentState
        // Every assignment first passes the outgoing state to retainHistory on the incoming value,
        // and only then replaces it.
        internal set(value) {
            value.retainHistory(currentState)
            currentState = value
        }
    // Counts changes. Each save carries the revision it was taken at, and the save loop clears
    // saving only if no newer change happened. Example: a save of revision 5 that finishes after
    // an edit made revision 6 leaves saving true until revision 6 is written.
    private var revision = 0L
    // Becomes true only once stored rows were restored. While it is false, changed() and flush()
    // send nothing, so no save can happen before the stored rows were read back.
    private var loaded = false
    private var debounce: Job? = null
    private var segmentationJob: Job? = null
    // The default subscription id and body text that the latest segmentation run was started for,
    // or null when there was nothing to measure.
    private var segmentationInput: Pair<Int, String>? = null
    internal val mmsNotices = MmsNotifications(application)
    // Conflated, so while one write runs, later snapshots replace each other and only the newest
    // is written next.
    private val saves = Channel<Pair<Long, List<Draft>>>(Channel.CONFLATED)
    private val refreshes = Channel<Unit>(Channel.CONFLATED)
    // Reply draft that was opened into the editor. Once a save contains its recipient and body,
    // the save loop passes it to deleteReviewReply.
    private var consumingReply: Draft? = null
    // onChange runs on the main looper and only posts to the conflated refresh channel, so bursts
    // of provider changes cost one refresh.
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }
    private var observing = false
    private var polling: Job? = null
    // Thread, prefill and inbox requests made during the first load. The load coroutine replays
    // them in this order: prefill, then thread, then inbox.
    private var pendingThread: Long? = null
    private var pendingPrefill: Pair<String, String>? = null
    private var pendingInbox = false

    init {
        // Save loop: drains the conflated channel for the life of the view model.
        viewModelScope.launch {
            for ((rev, drafts) in saves) {
                try {
                    withContext(Dispatchers.IO) { saveRows(this@SmsViewModel, drafts) }
                    // Only the newest revision may clear saving. Older saves leave the indicator
                    // on, because a newer snapshot is still coming.
                    if (rev == revision) state = state.copy(storageProblem = false, saving = false)
                    // A reply draft is consumed once the saved editor rows contain it.
                    consumingReply?.let { reply ->
                        if (drafts.any { it.transport == DraftTransport.SMS_MMS && it.recipient == reply.recipient && it.body == reply.body }) {
                            try {
                                withContext(Dispatchers.IO) { deleteReviewReply(this@SmsViewModel, reply) }
                                // openReplyDraft may have set a different reply while the delete
                                // ran. Only clear the field if it still names this one.
                                if (consumingReply?.id == reply.id) consumingReply = null
                                // Reloads the reply draft list so the deleted entry disappears.
                                refresh()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The save itself succeeded here. Only the delete failed, so the
                                // storage flags stay as the save set them.
                                state = state.copy(problem = SmsProblem.REPLY_DRAFTS)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any save failure, including a failed deleteReviewReply call, marks storage
                    // as failing and stops the saving indicator.
                    state = state.copy(storageProblem = true, saving = false)
                }
            }
        }
        // First load. It runs once, and only its success sets loaded.
        viewModelScope.launch {
            try {
                val rows = withContext(Dispatchers.IO) { loadRows(this@SmsViewModel) }
                // The reply draft view is never reopened from storage, whatever the metadata says.
                state = restore(rows).copy(loading = false, replyDraftsOpen = false)
                loaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // loaded stays false, so editing stays blocked until retryStorage loads
                // successfully.
                state = state.copy(loading = false, storageProblem = true)
            }
            // Pending requests are replayed even after a failed load. The ones that reach
            // activateEditor then end in a STORAGE problem.
            pendingPrefill?.let { (address, body) -> applyPrefill(address, body) }
            pendingPrefill = null
            pendingThread?.let(::openThread)
            pendingThread = null
            if (pendingInbox) {
                pendingInbox = false
                // After a failed load, back() sets pendingInbox again, and retryStorage then
                // consumes it after its own load.
                back()
            }
            // The first refresh runs only after the restore, so it does not race the loading
            // state.
            refresh()
        }
        // Refresh loop: each pass runs access, reply drafts and snapshot in that order, and each
        // step has its own failure handling.
        viewModelScope.launch {
            for (ignored in refreshes) {
                state = state.copy(refreshing = true)
                var access: SmsAccessState? = null
                var problem: SmsProblem? = null
                try {
                    val current = withContext(Dispatchers.IO) { currentAccess(this@SmsViewModel) }
                    access = current
                    state = state.copy(
                        access = current,
                        messages = if (current.roleHeld && current.canRead) state.messages else emptyList(),
                        review = state.review?.takeIf {
                            // A confirmed review always survives. An unconfirmed one survives only
                            // if every capability holds and the default subscription still matches
                            // the one captured in it.
                            it.confirmedDueAt != null || (current.roleHeld && current.canRead && current.canSend &&
                                current.canReceive &&
                                current.matchesDefaultSubscription(it.subscriptionId, it.subscriptionLabel))
                        },
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // With access unknown, messages are hidden and only a confirmed review is
                    // kept.
                    problem = SmsProblem.REFRESH
                    state = state.copy(
                        access = null,
                        messages = emptyList(),
                        review = state.review?.takeIf { it.confirmedDueAt != null },
                    )
                }
                try {
                    // A failed reply-draft load keeps the previous list and only records
                    // REPLY_DRAFTS.
                    val replies = withContext(Dispatchers.IO) { loadDrafts(this@SmsViewModel) }
                    state = state.copy(replyDrafts = replies)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    problem = SmsProblem.REPLY_DRAFTS
                }
                try {
                    // reconcileAndSnapshot yields the provider snapshot and the pending notice
                    // count. The MMS notification pass runs after it.
                    val (snapshot, notices) = withContext(Dispatchers.IO) { reconcileAndSnapshot(this@SmsViewModel) }
                    try {
                        withContext(Dispatchers.IO) { reconcileMms(this@SmsViewModel) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed notification pass does not fail the refresh.
                    }
                    state = state.copy(
                        messages = if (access != null && access.roleHeld && access.canRead) {
                            snapshot.messages
                        } else {
                            emptyList()
                        },
                        outbox = snapshot.outbox,
                        providerLimitReached = snapshot.providerLimitReached,
                        pendingNoticeCount = notices,
                        mmsHistoryLimited = snapshot.mmsLimitReached,
                    )
                    // A confirmed send that already shows up in the outbox is done.
                    state.review?.takeIf { !state.actionBusy && it.confirmedDueAt != null }?.let { review ->
                        if (snapshot.outbox.any {
                                it.id == review.token && it.address == review.address &&
                                    it.body == review.body && it.subscriptionId == review.subscriptionId
                            }
                        ) {
                            finishReview(this@SmsViewModel, review)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    problem = SmsProblem.REFRESH
                }
                // A problem found in this pass wins. Otherwise a REFRESH or REPLY_DRAFTS problem
                // left from an earlier pass is cleared, and any other problem is kept. Example: a
                // previous REFRESH with a clean pass becomes null, while RECIPIENT stays.
                state = state.copy(
                    refreshing = false,
                    problem = problem ?: state.problem?.takeIf {
                        it !in setOf(SmsProblem.REFRESH, SmsProblem.REPLY_DRAFTS)
                    },
                )
                // Access may have changed the default subscription, so segmentation is re-keyed
                // after each pass.
                updateSegmentation()
            }
        }
    }

    fun refresh() {
        // Never suspends. On the conflated channel, repeated calls before the loop picks one up
        // collapse into a single pass.
        refreshes.trySend(Unit)
    }

    // Foreground starts watching the SMS and MMS providers, including their descendants, and polls
    // every two seconds. Background undoes both and flushes the editor.
    fun onForeground(active: Boolean) {
        val resolver = getApplication<Application>().contentResolver
        if (active) {
            if (!observing) {
                runCatching {
                    resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
                    observing = true
                    resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, observer)
                }.onFailure { if (it !is SecurityException) throw it }
            }
            refresh()
            // Only one poll loop exists at a time. A repeated foreground call just triggers a
            // refresh.
            if (polling == null) {
                polling = viewModelScope.launch {
                    while (true) {
                        delay(2_000)
                        refresh()
                    }
                }
            }
        } else {
            if (observing) resolver.unregisterContentObserver(observer)
            observing = false
            polling?.cancel()
            polling = null
            // Sends the pending change now instead of waiting for the debounce.
            flush()
        }
    }

    internal fun reconcileMmsNotifications() {
        viewModelScope.launch(Dispatchers.IO) {
            // Fire and forget: runCatching discards any failure.
            runCatching { mmsNotices.reconcile() }
        }
    }

    // Marks the displayed ids of the thread read, passing stillVisible through to the provider
    // call, then reconciles MMS notifications and refreshes. Failures are ignored, while
    // cancellation still propagates.
    internal suspend fun readDisplayedCarrier(
        thread: Long,
        ids: List<Long>,
        stillVisible: () -> Boolean,
    ) {
        try {
            withContext(Dispatchers.IO) {
                SmsProvider(getApplication<Application>()).markDisplayedRead(thread, ids, stillVisible)
                mmsNotices.reconcile()
            }
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Marking displayed messages read is best effort.
        }
    }

    // Cancels the debounce timer and queues the current revision immediately. Before the first
    // successful load it does nothing.
    fun flush() {
        debounce?.cancel()
        if (loaded) saves.trySend(revision to persisted())
    }

    // When the first load failed, retries the load. Otherwise storage already loaded, so the retry
    // just writes the current rows again.
    fun retryStorage() {
        if (!loaded) {
            viewModelScope.launch {
                try {
                    val rows = withContext(Dispatchers.IO) { RetryStorageRows(this@SmsViewModel)() }
                    val previous = state
                    val replacement = restore(rows)
                    loaded = true
                    // Keeps the live access, messages and outbox from before. If the previous
                    // editor held text that differs from the restored editor, it is offered as an
                    // external draft rather than dropped. Example: a previous body "Hi" against a
                    // restored empty editor gives SmsExternalDraft("", "Hi").
                    state = replacement.copy(
                        refreshing = false,
                        access = previous.access,
                        messages = previous.messages,
                        outbox = previous.outbox,
                        externalDraft = if (
                            (previous.recipient.text.isNotEmpty() || previous.body.text.isNotEmpty()) &&
                            (previous.recipient.text != replacement.recipient.text ||
                                previous.body.text != replacement.body.text)
                        ) SmsExternalDraft(previous.recipient.text, previous.body.text) else null,
                    )
                    if (pendingInbox) {
                        pendingInbox = false
                        back()
                    }
                    // Schedules a save of the restored state, now that loaded is true.
                    changed()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    state = state.copy(storageProblem = true)
                }
            }
            return
        }
        flush()
    }

    fun query(value: TextFieldValue) {
        // Caps the search at 256 characters and resets the inbox scroll to the top, because the
        // filtered list changes.
        state = state.copy(
            query = value.bounded(256),
            inboxAnchor = SmsScrollAnchor(),
        )
        changed()
    }

    fun recipient(value: TextFieldValue) {
        if (state.review == null && !state.actionBusy) {
            // A different recipient text first goes through activateEditor. That parks a non-empty
            // body under the old address and loads whatever draft is parked under the new text.
            // Any refusal drops the keystroke.
            if (value.text != state.recipient.text && !activateEditor(value.text.take(256))) return
            state = state.copy(recipient = value.bounded(256))
            changed()
        }
    }

    fun body(value: TextFieldValue) {
        if (state.review == null && !state.actionBusy) {
            // Before storage loads, body edits are refused with STORAGE, so typed text is not
            // shown as if it would be kept.
            if (!loaded) {
                state = state.copy(problem = SmsProblem.STORAGE)
                return
            }
            val bounded = value.bounded(16_000)
            state = state.copy(
                body = bounded,
                scheduledAt = if (state.recipient.text.isBlank() && bounded.text.isEmpty()) {
                    null
                } else {
                    state.scheduledAt
                },
                editorUpdatedAt = if (bounded.text != state.body.text) {
                    System.currentTimeMillis()
                } else {
                    state.editorUpdatedAt
                },
            )
            updateSegmentation()
            changed()
        }
    }

    fun selectSubscription(id: Int) {
        // Only the current default SMS subscription can be selected. Any other id is ignored
        // without a problem.
        if (state.access?.defaultSmsSubscription?.id == id) {
            state = state.copy(subscriptionId = id)
            updateSegmentation()
            changed()
        }
    }

    fun schedule(at: Long?) {
        state = state.copy(scheduledAt = at)
        changed()
    }

    fun undoDelay(seconds: Int) {
        // Same set that restore accepts. Any other value throws IllegalArgumentException.
        require(seconds in setOf(0, 10, 30))
        state = state.copy(undoSeconds = seconds)
        changed()
    }

    fun inboxAnchor(index: Int, offset: Int) {
        // Scroll anchors save without publishing the saving indicator, and only when move reports
        // a change.
        if (state.inboxAnchor.move(index, offset)) changed(false)
    }

    fun timelineAnchor(index: Int, offset: Int) {
        if (state.timelineAnchor.move(index, offset)) changed(false)
    }

    // Switches the editor to the blank address, parking any addressed body. The recipient search
    // is kept only when the editor was already unaddressed.
    fun beginUnaddressedMessage() {
        val startsUnaddressed = state.recipient.text.isBlank()
        if (!activateEditor("")) return
        state = state.copy(
            recipientQuery = if (startsUnaddressed) state.recipientQuery else TextFieldValue(),
        )
        changed()
    }

    // Clears the unaddressed body only if it still equals expected, so text typed since then
    // survives.
    fun clearUnaddressedMessage(expected: String) {
        if (state.recipient.text.isBlank() && state.body.text == expected && !state.actionBusy && state.review == null) {
            body(TextFieldValue())
        }
    }

    fun compose() {
        state = state.copy(
            openThreadId = null,
            composing = true,
            outboxOpen = false,
            recipientQuery = TextFieldValue(),
            recipientChosen = false,
            replyDraftsOpen = false,
        )
        changed()
    }

    fun canChooseRecipient(value: String): Boolean = validRecipient(value.trim())

    fun recipientQuery(value: TextFieldValue) {
        state = state.copy(recipientQuery = value.bounded(256))
        changed()
    }

    // Picks a conversation address. The steps are tried in order: reopen the matching review,
    // refuse while busy, raise a conflict, adopt the unaddressed text, or switch the editor.
    // Afterwards the thread with that address opens and is marked read.
    fun chooseRecipient(address: String) {
        val target = address.trim()
        if (!validRecipient(target)) {
            state = state.copy(problem = SmsProblem.RECIPIENT)
            return
        }
        state.review?.let {
            // A review already built for this exact address and body just returns to the composer,
            // even while a send is confirmed.
            if (it.address == target && it.body == state.body.text &&
                state.recipient.text == target
            ) {
                state = state.copy(
                    openThreadId = null,
                    composing = true,
                    outboxOpen = false,
                    recipientChosen = true,
                    replyDraftsOpen = false,
                )
                changed()
                return
            }
        }
        if (state.actionBusy || state.review != null) {
            state = state.copy(problem = SmsProblem.ACTION)
            return
        }
        // The unaddressed text and a different parked body for the target would clash. The choice
        // is offered as an external draft instead, and the editor is left unchanged.
        if (state.recipient.text.isBlank() && state.body.text.isNotEmpty() &&
            state.parkedDrafts.firstOrNull { it.recipient.text == target }
                ?.body?.text?.let { it != state.body.text } == true
        ) {
            state = state.copy(
                recipientQuery = TextFieldValue(target),
                externalDraft = SmsExternalDraft(target, state.body.text),
            )
            return
        }
        // The unaddressed text adopts the address in place only when nothing is parked for the
        // target. Otherwise the parked draft is restored through activateEditor.
        if (loaded && state.recipient.text.isBlank() && state.body.text.isNotEmpty() &&
            state.parkedDrafts.none { it.recipient.text == target }
        ) {
            // The unaddressed message takes the chosen address in place.
            state = state.copy(recipient = TextFieldValue(target))
        } else if (!activateEditor(target)) {
            return
        }
        val thread = state.threads.firstOrNull { it.address == target }
        state = state.copy(
            openThreadId = thread?.id,
            composing = true,
            outboxOpen = false,
            recipientChosen = true,
            replyDraftsOpen = false,
            scheduledAt = if (state.recipient.text == target) state.scheduledAt else null,
        )
        updateSegmentation()
        changed()
        thread?.let {
            // Marking read goes through action(), so it is skipped if another action is running.
            action { core.markThreadRead(it.id, true) }
        }
    }

    /** Chooses the recipient and reports whether the editor could not move to it. */
    fun chooseRecipient(address: String, done: (failed: Boolean) -> Unit) {
        chooseRecipient(address)
        // Reports failure when a branch returned before the editor moved. Example: the conflict
        // branch leaves recipient blank, so it differs from the trimmed address.
        done(!state.recipientChosen || state.recipient.text != address.trim())
    }

    /** Gives the unaddressed text this address and sends it as the conversation's send button does. */
    fun sendTo(address: String, done: (failed: Boolean) -> Unit) {
        chooseRecipient(address) { failed ->
            if (!failed) sendSms()
            // A review still present after sendSms means confirmSend got as far as starting the
            // enqueue. A null review means sending stopped earlier.
            done(failed || state.review == null)
        }
    }

    /** Drops the draft kept for this address, whether it is the editor's or a parked one. */
    fun deleteDraft(address: String) {
        if (!loaded) {
            state = state.copy(problem = SmsProblem.STORAGE)
            return
        }
        if (state.actionBusy || state.review != null) {
            state = state.copy(problem = SmsProblem.ACTION)
            return
        }
        // The editor's own draft is cleared in place, with its body and schedule. A draft for any
        // other address is removed from the parked list.
        state = if (state.recipient.text == address) {
            state.copy(body = TextFieldValue(), scheduledAt = null, editorUpdatedAt = System.currentTimeMillis())
        } else {
            state.copy(parkedDrafts = state.parkedDrafts.filterNot { it.recipient.text == address })
        }
        updateSegmentation()
        changed()
    }

    fun conversationBody(value: TextFieldValue) {
        val address = state.conversationAddress ?: return
        // Typing in a conversation first moves the editor to that conversation's address, parking
        // whatever it held.
        if (state.actionBusy || state.review != null) return
        if (state.recipient.text != address && !activateEditor(address)) return
        body(value)
    }

    fun prefill(address: String, body: String) {
        // A newer prefill supersedes an earlier request to return to the inbox.
        pendingInbox = false
        if (state.loading) {
            // Kept truncated to the editor limits until the load coroutine replays it.
            pendingPrefill = address.take(256) to body.take(16_000)
            return
        }
        applyPrefill(address, body)
    }

    private fun applyPrefill(address: String, body: String) {
        // While a confirmed send waits, a different prefill is held for finishQueued to replay.
        // ACTION is reported either way.
        state.review?.confirmedDueAt?.let {
            if (state.review?.address != address || state.review?.body != body) {
                pendingPrefill = address.take(256) to body.take(16_000)
            }
            state = state.copy(problem = SmsProblem.ACTION)
            return
        }
        // Conflicts with a parked draft or a non-empty editor of different content become an
        // external draft for the user to accept. Nothing is overwritten.
        val hiddenDraft = state.parkedDrafts.firstOrNull { it.recipient.text == address.take(256) }
            ?.let { it.body.text != body.take(16_000) } == true
        if (state.actionBusy || hiddenDraft || (state.body.text.isNotEmpty() &&
                (state.recipient.text != address.take(256) || state.body.text != body.take(16_000)))
        ) {
            state = state.copy(
                externalDraft = SmsExternalDraft(address.take(256), body.take(16_000)),
            )
            return
        }
        replaceEditor(address, body)
    }

    fun dismissExternalDraft() {
        // Dropping the offer also forgets the reply being consumed, so a later save no longer
        // deletes it.
        consumingReply = null
        state = state.copy(externalDraft = null)
    }

    fun acceptExternalDraft() {
        if (state.actionBusy || state.review != null) return
        state.externalDraft?.let { replaceEditor(it.address, it.body) }
    }

    // Forces the given address and body into the editor and resets subscription, schedule and
    // review. A parked unaddressed draft holding the same body is dropped once the text gains an
    // address.
    private fun replaceEditor(address: String, body: String) {
        if (!activateEditor(address.take(256))) return
        state = state.copy(
            openThreadId = null,
            composing = true,
            outboxOpen = false,
            recipientChosen = validRecipient(address.trim()),
            replyDraftsOpen = false,
            recipient = TextFieldValue(address.take(256)),
            recipientQuery = TextFieldValue(address.take(256)),
            body = TextFieldValue(body.take(16_000)),
            parkedDrafts = state.parkedDrafts.filterNot {
                address.isNotBlank() && it.recipient.text.isBlank() && it.body.text == body.take(16_000)
            },
            editorUpdatedAt = System.currentTimeMillis(),
            subscriptionId = null,
            scheduledAt = null,
            review = null,
            externalDraft = null,
        )
        updateSegmentation()
        changed()
    }

    // Central editor switch. It returns true when the editor holds address afterwards. A switch to
    // the current address always succeeds once loaded.
    private fun activateEditor(address: String): Boolean {
        if (!loaded) {
            state = state.copy(problem = SmsProblem.STORAGE)
            return false
        }
        if (address == state.recipient.text) return true
        if (state.actionBusy || state.review != null) {
            state = state.copy(problem = SmsProblem.ACTION)
            return false
        }
        // A draft parked for the target is taken out of the list, which frees its slot before the
        // limit check.
        val cached = state.parkedDrafts.firstOrNull { it.recipient.text == address }
        val remaining = state.parkedDrafts.filterNot { it.recipient.text == address }
        val retained = if (state.body.text.isEmpty()) {
            remaining
        } else {
            // Example: with maxParked drafts parked for other addresses and a non-empty body, the
            // switch is refused with DRAFT_LIMIT. An empty body is never parked, so the check does
            // not apply.
            if (remaining.size >= SmsConversationDraft.maxParked) {
                state = state.copy(problem = SmsProblem.DRAFT_LIMIT)
                return false
            }
            // Park the current editor so it can be restored later.
            remaining + SmsConversationDraft(
                UUID.randomUUID().toString(),
                UUID.randomUUID().toString(),
                state.recipient,
                state.body,
                state.scheduledAt,
                state.editorUpdatedAt,
                state.timelineIndex,
                state.timelineOffset,
            )
        }
        // A new address starts with an empty body, no schedule and editorUpdatedAt 0. Segmentation
        // is cleared because the body changed.
        state = state.copy(
            recipient = cached?.recipient ?: TextFieldValue(address),
            body = cached?.body ?: TextFieldValue(),
            scheduledAt = cached?.scheduledAt,
            editorUpdatedAt = cached?.updatedAt ?: 0,
            parkedDrafts = retained,
            subscriptionId = null,
            segmentation = null,
            externalDraft = null,
            problem = null,
            timelineAnchor = SmsScrollAnchor(cached?.timelineIndex ?: 0, cached?.timelineOffset ?: 0),
        )
        return true
    }

    fun openDraft(address: String) {
        // Editor drafts take precedence. Otherwise the first reply draft for the address is
        // opened.
        if (state.drafts.any { it.address == address }) {
            if (!activateEditor(address)) return
            val thread = state.threads.firstOrNull { it.address == address }
            state = state.copy(
                openThreadId = thread?.id,
                composing = true,
                outboxOpen = false,
                recipientChosen = validRecipient(address.trim()),
                replyDraftsOpen = false,
                recipientQuery = TextFieldValue(address),
            )
            updateSegmentation()
            changed()
            thread?.let { action { core.markThreadRead(it.id, true) } }
        } else {
            state.replyDrafts.firstOrNull { it.recipient == address }?.let {
                openReplyDraft(it.id)
            }
        }
    }

    fun openThread(threadId: Long) {
        pendingInbox = false
        if (state.loading) {
            pendingThread = threadId
            return
        }
        // Negative thread ids are ignored. The editor moves only if the thread is currently known.
        if (threadId < 0) return
        state.threads.firstOrNull { it.id == threadId }?.let {
            if (!activateEditor(it.address)) return
        }
        state = state.copy(
            openThreadId = threadId,
            composing = false,
            outboxOpen = false,
            replyDraftsOpen = false,
        )
        updateSegmentation()
        changed()
        action(
            onSuccess = {
                if (state.openThreadId != threadId || state.body.text.isNotEmpty()) return@action
                state.replyDrafts.firstOrNull { it.recipient == state.recipient.text }?.let {
                    openReplyDraft(it.id)
                }
            },
        ) { core.markThreadRead(threadId, true) }
    }

    fun reply() {
        state.currentThread?.let { chooseRecipient(it.address) }
    }

    fun outbox() {
        state = state.copy(
            openThreadId = null,
            composing = false,
            outboxOpen = true,
            replyDraftsOpen = false,
        )
        changed()
    }

    fun back() {
        // Before the load, remembers that the inbox was requested, so the restored navigation does
        // not override it.
        if (!loaded) pendingInbox = true
        state = state.copy(
            openThreadId = null,
            composing = false,
            outboxOpen = false,
            replyDraftsOpen = false,
        )
        changed()
    }

    fun replyDrafts() {
        // Leaving for reply drafts drops an unconfirmed review and the retry dialog, then reloads
        // the list.
        state = state.copy(
            outboxOpen = false,
            openThreadId = null,
            composing = false,
            replyDraftsOpen = true,
            review = state.review?.takeIf { it.confirmedDueAt != null },
            retryItem = null,
        )
        changed()
        refresh()
    }

    fun openReplyDraft(id: String) {
        var saved: Draft? = null
        // The draft is read on IO. If the id is no longer there, checkNotNull throws inside
        // action's try and becomes an ACTION problem.
        action(onSuccess = {
            val draft = checkNotNull(saved)
            state = state.copy(
                review = state.review?.takeIf { it.confirmedDueAt != null },
                retryItem = null,
            )
            consumingReply = draft
            prefill(draft.recipient, draft.body)
        }) {
            saved = smsActions.reviewDrafts().firstOrNull { it.id == id }
        }
    }

    fun askDeleteReplyDraft(id: String) {
        // Ids not in the current reply draft list are ignored.
        val draft = state.replyDrafts.firstOrNull { it.id == id }
        if (draft != null) {
            state = state.copy(deleteReplyDraft = draft)
        }
    }

    fun dismissDeleteReplyDraft() {
        // The dialog cannot be closed while its delete is running.
        if (state.actionBusy) return
        state = state.copy(deleteReplyDraft = null)
    }

    fun confirmDeleteReplyDraft() {
        val draft = state.deleteReplyDraft ?: return
        action(
            onSuccess = {
                state = state.copy(deleteReplyDraft = null)
            },
        ) { smsActions.deleteReview(draft.id) }
    }

    fun markRead(thread: SmsThread, read: Boolean) {
        action { core.markThreadRead(thread.id, read) }
    }

    fun markUnread(
        targets: Map<Long, String>,
        done: () -> Unit,
    ) {
        // An empty map finishes at once. Otherwise done runs only after the provider call
        // succeeds.
        if (targets.isEmpty()) {
            done()
        } else {
            action(onSuccess = done) { core.markThreadsUnread(targets) }
        }
    }

    fun askDelete(threadId: Long) {
        state = state.copy(deleteThread = threadId)
    }

    fun dismissDelete() {
        state = state.copy(deleteThread = null)
    }

    fun deleteConfirmed() {
        // The dialog closes on the main thread only after deleteThread returned. A failure leaves
        // it open with ACTION.
        val threadId = state.deleteThread ?: return
        action {
            core.deleteThread(threadId)
            withContext(Dispatchers.Main) {
                state = state.copy(deleteThread = null)
            }
        }
    }

    // Validates recipient and body, reads capabilities now, and measures segments synchronously.
    // On success it captures an SmsReview whose fresh token is later passed to enqueue and
    // compared with outbox ids.
    fun requestReview() {
        if (state.actionBusy || state.review != null) return
        val address = state.recipient.text.trim()
        if (!validRecipient(address) || state.body.text.isBlank()) {
            state = state.copy(problem = SmsProblem.RECIPIENT)
            return
        }
        val capability = accessSnapshot()
        if (!capability.roleHeld || !capability.canRead || !capability.canSend ||
            !capability.canReceive || !capability.hasTelephony
        ) {
            state = state.copy(access = capability, problem = SmsProblem.ACCESS)
            return
        }
        val subscription = capability.defaultSmsSubscription
        if (subscription == null) {
            state = state.copy(access = capability, problem = SmsProblem.DEFAULT_SUBSCRIPTION)
            return
        }
        val segmentation = try {
            // Any failure while measuring refuses the review with ACTION.
            core.segments(state.body.text, subscription.id)
        } catch (e: Exception) {
            state = state.copy(problem = SmsProblem.ACTION)
            return
        }
        state = state.copy(
            access = capability,
            subscriptionId = subscription.id,
            review = SmsReview(
                UUID.randomUUID().toString(),
                address,
                state.body.text,
                subscription.id,
                subscription.label,
                state.scheduledAt,
                state.undoSeconds,
                segmentation.parts,
            ),
        )
    }

    fun dismissReview() {
        // A confirmed review has a due time, so it stays until it is queued or dropped by
        // confirmSend's own checks.
        if (!state.actionBusy && state.review?.confirmedDueAt == null) {
            state = state.copy(review = null)
        }
    }

    fun sendSms() {
        // Sending requires an open conversation whose address the editor holds.
        if (state.actionBusy ||
            state.conversationAddress?.let { state.recipient.text != it } ?: return
        ) return
        if (state.review == null) requestReview()
        if (state.review != null) confirmSend()
    }

    fun confirmSend() {
        // Capabilities and the default subscription are checked again here, because they can
        // change between review and confirmation. An unconfirmed review is dropped on failure.
        var confirmed = state.review ?: return
        if (state.actionBusy) return
        val capability = accessSnapshot()
        if (!capability.roleHeld || !capability.canRead || !capability.canSend ||
            !capability.canReceive || !capability.hasTelephony
        ) {
            state = state.copy(
                access = capability,
                review = confirmed.takeIf { it.confirmedDueAt != null },
                problem = SmsProblem.ACCESS,
            )
            return
        }
        if (!capability.matchesDefaultSubscription(
                confirmed.subscriptionId,
                confirmed.subscriptionLabel,
            )
        ) {
            state = state.copy(
                access = capability,
                review = confirmed.takeIf { it.confirmedDueAt != null },
                problem = SmsProblem.DEFAULT_SUBSCRIPTION,
            )
            return
        }
        val now = System.currentTimeMillis()
        // A first confirmation fixes the due time. Example: no schedule with a 10 s undo gives now
        // + 10 000 ms, while a schedule one hour ahead with a 30 s undo keeps the schedule. A
        // review that was already confirmed keeps its time.
        if (confirmed.confirmedDueAt == null) {
            confirmed = confirmed.copy(
                confirmedDueAt = maxOf(
                    confirmed.scheduledAt ?: now,
                    now + confirmed.undoSeconds * 1_000L,
                ),
            )
        }
        // Stored before the action starts, so the refresh loop and dismissReview see it as
        // confirmed.
        state = state.copy(review = confirmed)
        val review = confirmed
        action {
            // The default subscription is checked again on the IO thread right before enqueueing,
            // in case it changed after the review was captured. Nothing was queued, so the review
            // is dropped and the text stays in the editor; the thrown error ends up as an ACTION
            // problem through action().
            val current = accessSnapshot()
            if (!current.matchesDefaultSubscription(
                    review.subscriptionId,
                    review.subscriptionLabel,
                )
            ) {
                withContext(Dispatchers.Main) { if (state.review?.token == review.token) state = state.copy(review = null) }
                error("The phone SMS default changed after send capture.")
            }
            core.enqueue(
                review.address,
                review.body,
                review.subscriptionId,
                checkNotNull(review.confirmedDueAt),
                review.token,
            )
            withContext(Dispatchers.Main) {
                finishQueued(review)
            }
        }
    }

    // The token guard ignores a completion for a review that was since replaced. The recipient
    // stays and the body and schedule clear. A prefill held during the wait is then applied.
    internal fun finishQueued(review: SmsReview) {
        if (state.review?.token != review.token) return
        state = state.copy(
            review = null,
            body = TextFieldValue(),
            scheduledAt = null,
            problem = state.problem.takeIf {
                it !in setOf(SmsProblem.ACTION, SmsProblem.DEFAULT_SUBSCRIPTION)
            },
        )
        updateSegmentation()
        changed()
        pendingPrefill?.let {
            pendingPrefill = null
            applyPrefill(it.first, it.second)
        }
    }

    fun cancel(id: String) {
        // Cancels the outbox item with this id through the single action gate.
        action { core.cancel(id) }
    }

    fun askRetry(item: SmsOutboxItem) {
        state = state.copy(retryItem = item)
    }

    fun dismissRetry() {
        state = state.copy(retryItem = null)
    }

    fun confirmRetry() {
        val item = state.retryItem ?: return
        action {
            // The retry dialog closes only after retry returned.
            core.retry(item.id, true)
            withContext(Dispatchers.Main) {
                state = state.copy(retryItem = null)
            }
        }
    }

    fun dismissProblem() {
        state = state.copy(problem = null)
    }

    fun askRecovery() {
        state = state.copy(confirmRecovery = true)
    }

    fun dismissRecovery() {
        // The recovery prompt stays up while its action runs.
        if (!state.actionBusy) state = state.copy(confirmRecovery = false)
    }

    fun confirmRecovery() {
        // Runs only while the prompt is shown, so recovery needs the confirmation first.
        if (!state.confirmRecovery) return
        action {
            smsActions.recoverSms()
            withContext(Dispatchers.Main) { state = state.copy(confirmRecovery = false) }
        }
    }

    // Single-flight gate: a call made while another action runs is dropped silently. The block
    // runs on IO. Success clears the problem before onSuccess runs, so onSuccess can set a new
    // one. Both outcomes refresh, so the screen reflects the provider.
    private fun action(
        onSuccess: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        if (state.actionBusy) return
        state = state.copy(actionBusy = true)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                state = state.copy(actionBusy = false, problem = null)
                onSuccess()
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state = state.copy(actionBusy = false, problem = SmsProblem.ACTION)
                refresh()
            }
        }
    }

    // Re-measures the body for the default subscription. Example: body "hi" on subscription 1
    // gives key (1, "hi"), and an empty body or no default gives null.
    private fun updateSegmentation() {
        val key = state.access?.defaultSmsSubscription?.id?.let { id ->
            state.body.text.takeIf { it.isNotEmpty() }?.let { id to it }
        }
        // The same key with a run still active is left alone, so repeated calls do not restart it.
        if (key == segmentationInput && segmentationJob?.isActive == true) return
        segmentationJob?.cancel()
        // The old result stays visible while an identical key is recomputed. It is cleared when
        // the key changes or becomes null.
        if (key != segmentationInput || key == null) {
            state = state.copy(segmentation = null)
        }
        segmentationInput = key
        if (key == null) return
        segmentationJob = viewModelScope.launch {
            val segmentation = try {
                // A failed measurement yields null instead of a problem.
                withContext(Dispatchers.IO) { SegmentationResult(this@SmsViewModel, key)() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Drop the result if the body or subscription changed meanwhile.
            if (segmentationInput == key && state.body.text == key.second &&
                state.access?.defaultSmsSubscription?.id == key.first
            ) {
                state = state.copy(segmentation = segmentation)
            }
        }
    }

    internal fun changed(publishSaving: Boolean = true) {
        // The revision advances even before loading, so a save from the first load never looks
        // current against changes made meanwhile.
        revision += 1
        if (!loaded) return
        if (publishSaving) state = state.copy(saving = true)
        debounce?.cancel()
        debounce = viewModelScope.launch {
            delay(250)
            // Sent from the debounce coroutine, and on the conflated channel this never waits.
            saves.send(revision to persisted())
        }
    }

    // Row order is fixed: the editor row, then a metadata row with version 2 JSON, then the parked
    // drafts' rows. restore depends on this order.
    private fun persisted(): List<Draft> = listOf(
        Draft(editorId, state.recipient.text, state.body.text, DraftTransport.SMS_MMS, 0L),
        Draft(
            metadataId,
            "sms-ui-v1",
            JSONObject()
                .put("version", 2)
                .put("query", state.query.text)
                .put("editorUpdatedAt", state.editorUpdatedAt)
                .put("queryStart", state.query.selection.start)
                .put("queryEnd", state.query.selection.end)
                .put("recipientStart", state.recipient.selection.start)
                .put("recipientEnd", state.recipient.selection.end)
                .put("bodyStart", state.body.selection.start)
                .put("bodyEnd", state.body.selection.end)
                .put("thread", state.openThreadId ?: JSONObject.NULL)
                .put("composing", state.composing)
                .put("outbox", state.outboxOpen)
                .put("subscription", state.subscriptionId ?: JSONObject.NULL)
                .put("replyDrafts", state.replyDraftsOpen)
                .put("recipientChosen", state.recipientChosen)
                .put("recipientQuery", state.recipientQuery.text)
                .put("recipientQueryStart", state.recipientQuery.selection.start)
                .put("recipientQueryEnd", state.recipientQuery.selection.end)
                .put("scheduled", state.scheduledAt ?: JSONObject.NULL)
                .put("undo", state.undoSeconds)
                .put("inboxIndex", state.inboxIndex)
                .put("inboxOffset", state.inboxOffset)
                .put("timelineIndex", state.timelineIndex)
                .put("timelineOffset", state.timelineOffset)
                .toString(),
            null,
            0L,
        ),
    ) + state.parkedDrafts.flatMap(SmsConversationDraft::rows)

    // Any deviation from the row layout throws. Both load paths catch that as a storage problem
    // and leave the view model unloaded.
    private fun restore(rows: List<Draft>): SmsUiState {
        // No stored rows means a fresh state that counts as loaded.
        if (rows.isEmpty()) return SmsUiState(loading = false)
        // Only an even count of 2 to 100 rows is accepted.
        require(rows.size in 2..100 && rows.size % 2 == 0)
        require(
            rows[0].id == editorId &&
                rows[0].transport == DraftTransport.SMS_MMS &&
                rows[1].id == metadataId &&
                rows[1].recipient == "sms-ui-v1" &&
                rows[1].transport == null
        )
        val metadata = JSONObject(rows[1].body)
        val version = metadata.getInt("version")
        require(version in 1..2)
        // Version 1 had no parked drafts or edit time, so exactly two rows are allowed and
        // editorUpdatedAt becomes 0.
        require(version == 2 || rows.size == 2)
        val conversationDrafts = if (version == 2) {
            SmsConversationDraft.restore(rows.drop(2), rows[0].recipient)
        } else {
            emptyList()
        }
        val editorUpdatedAt = if (version == 2) {
            metadata.getLong("editorUpdatedAt").also { require(it >= 0) }
        } else {
            0L
        }
        val query = metadata.getString("query")
        require(query.length <= 256)
        val undoSeconds = metadata.getInt("undo")
        require(undoSeconds in setOf(0, 10, 30))
        fun restoreField(name: String, text: String): TextFieldValue {
            val start = metadata.getInt("${name}Start")
            val end = metadata.getInt("${name}End")
            // Stored selections must lie inside their text. Otherwise the whole restore fails.
            require(start in 0..text.length && end in 0..text.length)
            return TextFieldValue(text, TextRange(start, end))
        }
        fun restoreAnchor(name: String, maximum: Int): Int {
            val value = metadata.getInt(name)
            require(value in 0..maximum)
            return value
        }
        return SmsUiState(
            loading = false,
            query = restoreField("query", query),
            recipient = restoreField("recipient", rows[0].recipient),
            body = restoreField("body", rows[0].body),
            openThreadId = if (metadata.isNull("thread")) null else metadata.getLong("thread").also {
                require(it >= 0)
            },
            composing = metadata.getBoolean("composing"),
            outboxOpen = metadata.getBoolean("outbox"),
            recipientQuery = metadata.optString("recipientQuery", rows[0].recipient).also {
                require(it.length <= 256)
            }.let { text ->
                TextFieldValue(text, TextRange(
                    metadata.optInt("recipientQueryStart", text.length).coerceIn(0, text.length),
                    metadata.optInt("recipientQueryEnd", text.length).coerceIn(0, text.length),
                ))
            },
            recipientChosen = metadata.optBoolean(
                "recipientChosen",
                metadata.getBoolean("composing") && validRecipient(rows[0].recipient.trim()),
            ),
            replyDraftsOpen = metadata.optBoolean("replyDrafts", false),
            subscriptionId = null,
            scheduledAt = if (metadata.isNull("scheduled")) {
                null
            } else {
                metadata.getLong("scheduled").also { require(it >= 0) }
            },
            undoSeconds = undoSeconds,
            inboxAnchor = SmsScrollAnchor(
                restoreAnchor("inboxIndex", 10_000),
                restoreAnchor("inboxOffset", 100_000),
            ),
            parkedDrafts = conversationDrafts,
            editorUpdatedAt = editorUpdatedAt,
            timelineAnchor = SmsScrollAnchor(
                restoreAnchor("timelineIndex", 10_000),
                restoreAnchor("timelineOffset", 100_000),
            ),
        )
    }

    override fun onCleared() {
        if (observing) {
            // Only unregisters if foreground registration succeeded and background did not already
            // undo it.
            getApplication<Application>().contentResolver.unregisterContentObserver(observer)
        }
        super.onCleared()
    }

    // Truncates to limit characters and clamps the selection into the new text. A composition that
    // runs past the end is dropped. Example: 300 characters with selection (290, 295) at limit 256
    // gives (256, 256).
    private fun TextFieldValue.bounded(limit: Int): TextFieldValue {
        val text = text.take(limit)
        return copy(
            text = text,
            selection = TextRange(selection.start.coerceAtMost(text.length), selection.end.coerceAtMost(text.length)),
            composition = composition?.takeIf { it.max <= text.length },
        )
    }

    private companion object {
        /**
         * Fixed ids of the editor and metadata rows. restore checks that they are the first two
         * rows.
         */
        const val editorId = "6ec3cc5f-7888-4ee5-afbc-ea6bc715ad38"
        const val metadataId = "e753be17-2035-415d-8af5-b2e280801f6d"

        /**
         * Allows an optional leading plus, then a digit, then up to 63 digits, spaces, parentheses
         * or hyphens. "12 (34) 5-6" matches, while an empty string or letters do not.
         */
        fun validRecipient(address: String): Boolean =
            Regex("""\+?[0-9][0-9 ()\-]{0,63}""").matches(address)
    }
}
