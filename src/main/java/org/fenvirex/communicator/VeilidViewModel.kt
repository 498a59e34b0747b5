/*
 * Connects a Compose messaging screen to a native messaging node that takes JSON requests and
 * returns JSON responses. Native state and local-code flows are collected into observable fields,
 * and most user actions go through action(), which uses the busy flag to allow one request at a
 * time. Each contact's draft (text, staged attachment, pending send and reply) is stashed into
 * privateDrafts by contact identity. Drafts are written to disk after a 250 ms debounce under
 * draftMutex, using the writer lease returned by the initial load. Draft features stay off until
 * that load sets draftReady. After each snapshot, pending sends and staged attachments are checked
 * against the node's status, and a foreground service starts or stops the node according to a
 * stored preference.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class VeilidViewModel @JvmOverloads constructor(
    application: Application,
    internal val privateDraftStore: VeilidPrivateDraftStore = VeilidPrivateDraftStore(DraftStore(application, "veilid-ui-m7")),
    internal val nativeUpdates: StateFlow<VeilidState?> = VeilidNative.state,
    private val nativeCodeUpdates: StateFlow<VeilidLocalCode?> = VeilidNative.codes,
    internal val dismissNativeCode: (Long) -> Unit = DismissCodeReference(),
    internal val nativeExecute: suspend (JSONObject) -> JSONObject = execute@{ request ->
        // A failed initialization (VeilidNative loads the library on the first request) returns
        // the same {"ok": false, "code": "native"} shape that a failed execute produces, so
        // callers only ever inspect the response and never see the initialization error thrown.
        try {
            ExecuteNativeRequest(application)(request)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown rather than turned into an ok=false response, so a
            // cancelled coroutine stops instead of treating the cancellation as a node failure.
            throw exception
        } catch (error: Exception) {
            // Only the exception's simple class name goes into detail. The exception message is
            // not copied into the response.
            JSONObject()
                .put("ok", false)
                .put("code", "native")
                .put("detail", error::class.java.simpleName)
        }
    },
) : AndroidViewModel(application) {

    // Holds the stored autoConnect and setupComplete values that seed the observable fields below.
    internal val preferences = MessagingPreferences(application)
    // Makes setAutoConnect calls run one after another, so a quick on-off-on toggle writes the
    // preference and starts or stops the service in the order the calls were made.
    private val preferenceMutex = Mutex()
    // Starts from the stored preference. After that it changes only once applyAutoConnect has
    // finished without throwing.
    private var connectionEnabled by mutableStateOf(preferences.autoConnect)

    val autoConnect get() = connectionEnabled

    var setupComplete by mutableStateOf(preferences.setupComplete)
        private set
    // Stays false until the first non-null native state arrives. createIdentity refuses to run
    // before then.
    var ready by mutableStateOf(false)
        internal set
    var state by mutableStateOf(VeilidState())
        internal set
    var busy by mutableStateOf(false)
        internal set
    var problem by mutableStateOf(false)
        internal set
    // Random id of the service start request still in flight. While it is set, requestStart does
    // nothing. It is cleared when the matching completion arrives, when the service cannot be
    // started, or by requestStop.
    internal var startPending: String? = null
    @Volatile
    internal var appForeground = false
    var cancelPendingLinkConfirmation by mutableStateOf(false)
        internal set

    // True only while no identity exists yet and the device review reports a pairing request still
    // waiting.
    val canCancelPendingLink: Boolean
        get() = state.identity.isEmpty() && state.deviceReview?.pendingRequest == true

    var localProfileConfirmation by mutableStateOf(false)
        internal set
    // True only once both an identity and a device exist and the review is idle but still asks for
    // the local profile to be confirmed.
    val canConfirmLocalProfile: Boolean
        get() = state.identity.isNotEmpty() &&
            state.device.isNotEmpty() &&
            state.deviceReview?.let { review ->
                review.stage == "idle" && review.needsProfileConfirmation
            } == true
    // The identity and device pair captured when the confirmation dialog opens. If either changes
    // before the user confirms, confirmLocalProfile does nothing.
    internal var localProfileConfirmationContext: Pair<String, String>? = null

    var selectedContact by mutableStateOf<Int?>(null)
        private set
    var identityName by mutableStateOf("")
        private set
    var importCard by mutableStateOf("")
        private set
    var sharedCard by mutableStateOf<String?>(null)
        internal set
    // The local code currently shown as sharedCard. dismissCard uses its id to tell the native
    // side the code is gone.
    internal var sharedCode: VeilidLocalCode? = null
    internal var codeExpiry: Job? = null
    var sharedCardTitle by mutableStateOf(R.string.veilid_share_title)
        internal set
    var messageText by mutableStateOf("")
        private set
    var verificationConfirmed by mutableStateOf(false)
        private set

    // Looked up in state on every read. It becomes null when the selected id is no longer among
    // the contacts.
    val currentContact: VeilidContact?
        get() = state.contacts.firstOrNull { it.id == selectedContact }

    // Keyed by contact identity, not by the numeric contact id. Every draft write goes through
    // this map, and the map is what gets saved.
    internal val privateDrafts = mutableStateMapOf<String, VeilidPrivateDraft>()
    val savedDrafts: List<VeilidPrivateDraft> get() = privateDrafts.values.toList()
    private val draftMutex = Mutex()
    private var draftTimer: Job? = null
    private var finalDraftWrite: Job? = null
    // Lease returned by the initial load. Every save passes it with checkNotNull, so a save before
    // a successful load throws.
    private var draftWriterLease: Long? = null

    // Active identity from the loaded snapshot. It is applied to the selection once a contact with
    // that identity shows up, unless the user has already navigated.
    private var restoredIdentity: String? = null
    // Set by contact() and back(), so a late restore never overrides a choice the user made.
    private var navigationTouched = false
    var draftReady by mutableStateOf(false)
        private set
    var draftStorageProblem by mutableStateOf(false)
        private set
    // The send being attempted for the selected contact. While it is set, send() retries it
    // unchanged instead of reading the composer again, and editing, replying and attaching are
    // blocked.
    private var pendingSend: VeilidPendingSend? = null
    val sendPending get() = pendingSend != null
    internal val attachmentRepository = VeilidAttachmentRepository(getApplication(), command = nativeExecute)
    // Keyed by contact id. Each entry carries the identity it was staged for, so a reused id under
    // another identity does not show the attachment.
    internal val attachmentDrafts = mutableStateMapOf<Int, Pair<String, VeilidAttachmentDraft>>()
    var preparingContact by mutableStateOf<Int?>(null)
        internal set
    var attachmentProgress by mutableStateOf<Float?>(null)
        private set
    var attachmentError by mutableStateOf<Int?>(null)
        internal set
    var preview by mutableStateOf<Pair<VeilidAttachmentInfo, Bitmap>?>(null)
        internal set
    var attachmentReading by mutableStateOf(false)
        internal set
    private var exportChoice: Pair<VeilidAttachmentInfo, Int?>? = null
    // Contact id and identity captured when the picker opens. selectedAttachment uses it once and
    // checks that the contact still matches.
    private var pickerContact: Pair<Int, String>? = null
    @Volatile
    internal var workspaceVisible = false
    private var pickerStripMetadata = false
    private var attachmentJob: Job? = null
    var mediaPreview by mutableStateOf<Pair<VeilidAttachmentInfo, VeilidMemoryMediaSource>?>(null)
        internal set
    private var mediaLoadJob: Job? = null
    private var voiceJob: Job? = null
    internal var voiceRecorder: VeilidVoiceRecorder? = null
    var recordingContact by mutableStateOf<Int?>(null)
        internal set
    var recordingSeconds by mutableStateOf(0)
        internal set
    val voiceRecording: Boolean
        get() = recordingContact == selectedContact && recordingContact != null
    // Contact captured when microphone permission is requested. microphoneChoiceAt limits how long
    // a permission answer can still start recording to 60 seconds.
    private var microphoneChoice: Pair<Int, String>? = null
    private var microphoneChoiceAt = 0L
    var replyTarget by mutableStateOf<VeilidMessage?>(null)
        private set
    // Id of the message being replied to. This is what is sent and saved, while replyTarget is
    // only the resolved message shown in the UI.
    private var replyReference by mutableStateOf<String?>(null)
    val replying get() = replyReference != null
    // Keys of identity plus message id, kept in insertion order. It holds at most 2,048 entries,
    // and the oldest is evicted first, so each incoming message is reported as read at most once
    // while its key stays in the set.
    private val seenReadTargets = linkedSetOf<String>()
    private var typingJob: Job? = null
    // queueTyping(false) sends a stop only when this equals the selected contact, and it clears
    // the field before launching.
    internal var advertisedTypingContact: Int? = null
    internal var lastTypingAt = 0L
    // Maps identity plus the event JSON (without message_id) to the request that was actually
    // sent. Retrying an identical reaction, edit or delete reuses its message id. At most 64
    // entries are kept, and an entry is removed when its request succeeds or is released.
    private val pendingEvents = linkedMapOf<String, JSONObject>()
    // action() adds the message id of each send it starts. reconcilePendingSends skips these ids
    // so it never settles a send that is still executing.
    internal val activeSendIds = mutableSetOf<String>()
    // Attachment ids already checked with the node. An id is removed whenever a check or a removal
    // fails, so the next reconcile asks again.
    private val checkedAttachments = mutableSetOf<String>()
    // Send ids whose status query is running, so overlapping reconciles do not query the same send
    // twice.
    private val checkingSendIds = mutableSetOf<String>()

    // Returns the staged attachment only when it was staged for the selected contact's current
    // identity.
    val currentAttachment: VeilidAttachmentDraft?
        get() = currentContact?.let { contact ->
            attachmentDrafts[contact.id]?.takeIf { it.first == contact.identity }?.second
        }
    val attachmentPreparing: Boolean
        get() = preparingContact == selectedContact

    init {
        viewModelScope.launch {
            val stateCollector = StateCollector(this@VeilidViewModel)
            // Null values are skipped. ready is set only after the first real state has been
            // handed to the state collector.
            nativeUpdates.collect { value ->
                value?.let { update ->
                    stateCollector.emit(update)
                    ready = true
                }
            }
        }
        viewModelScope.launch {
            nativeCodeUpdates.collect(LocalCodeCollector(this@VeilidViewModel))
        }
        // A completion whose id matches startPending triggers a refresh. In the background any
        // other id is reported as a problem; in the foreground a running state may already have
        // settled startPending. Each handled completion is cleared from the service.
        viewModelScope.launch {
            VeilidService.completedStart.collect { request ->
                if (request != null && !appForeground) {
                    if (request == startPending) {
                        startPending = null
                        refresh()
                    } else {
                        startPending = null
                        problem = true
                    }
                    VeilidService.clearPendingStart()
                } else if (request != null) {
                    // Captured before the collector runs, so the refresh decision uses
                    // startPending as it was when the completion arrived.
                    val started = request == startPending
                    StartPendingCollector(this@VeilidViewModel).emit(request)
                    if (started) refresh()
                    VeilidService.clearPendingStart()
                }
            }
        }
        viewModelScope.launch {
            try {
                // The draft file is read on the IO dispatcher. The result pairs the writer lease
                // with the saved drafts.
                val snapshot = withContext(Dispatchers.IO, LoadedDraftsBlock(this@VeilidViewModel))
                draftWriterLease = snapshot.first
                // Attachments are also indexed by contact id, because currentAttachment reads
                // attachmentDrafts rather than privateDrafts.
                snapshot.second.drafts.forEach { draft ->
                    privateDrafts[draft.identity] = draft
                    draft.attachment?.let { attachmentDrafts[draft.contact] = draft.identity to it }
                }
                restoredIdentity = snapshot.second.activeIdentity
                // Set before the restore and reconcile steps, because the reconcile steps and
                // every later draft write return early while this is false.
                draftReady = true
                restoreDraftSelection()
                reconcileDraftsFromSnapshot()
                reconcileAttachmentDrafts()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // If the load fails, draftReady stays false. Typing, sending, attaching and draft
                // saves then all stay disabled for this view model.
                draftStorageProblem = true
            }
        }
    }

    fun onAppForeground() {
        appForeground = true
        refresh()
        // The node is started only when auto-connect is on. requestStart ignores the call if a
        // start is already pending.
        if (autoConnect) requestStart()
    }

    fun onPrivateWorkspaceShown() {
        workspaceVisible = true
    }

    fun onPrivateWorkspaceHidden() {
        workspaceVisible = false
        stopVisibleMedia()
    }

    fun onAppBackground() {
        appForeground = false
        stopVisibleMedia()
    }

    // Clears the microphone choice so a late permission answer is ignored. It stops recording
    // without discarding the audio and closes both previews.
    private fun stopVisibleMedia() {
        microphoneChoice = null
        stopVoiceRecording(discard = false)
        dismissPreview()
        dismissMediaPreview()
    }

    fun refresh() {
        action(JSONObject().put("op", "snapshot"))
    }

    // The name is clipped to 128 characters and the card to 240 × 1024 = 245,760 characters.
    fun name(value: String) { identityName = value.take(128) }
    fun card(value: String) { importCard = value.take(240 * 1024) }
    fun text(value: String) {
        // Input is ignored until drafts are loaded, while a send is pending, and while a voice
        // recording job is active.
        if (!draftReady || pendingSend != null || voiceJob?.isActive == true) return
        // Text is clipped to 16,000 characters. A typing-active hint goes out only for non-blank
        // text.
        val clipped = value.take(16_000)
        if (clipped != messageText) pendingSend = null
        messageText = clipped
        changedDraft()
        queueTyping(clipped.isNotBlank())
    }
    fun verification(value: Boolean) { verificationConfirmed = value }

    // Order matters here. The old draft is stashed and typing is stopped while currentContact
    // still points at the old contact, and only then does the selection change and the new
    // contact's draft load.
    fun contact(id: Int) {
        stopVisibleMedia()
        stashCurrentDraft()
        queueTyping(false)
        navigationTouched = true
        restoredIdentity = null
        selectedContact = id
        loadSelectedDraft()
        verificationConfirmed = false
        dismissCard()
        changedDraft()
    }
    // Stashes the current draft before clearing the selection. The save from changedDraft then
    // records no active identity, because both the selection and restoredIdentity are null.
    fun back() {
        stopVisibleMedia()
        stashCurrentDraft()
        queueTyping(false)
        navigationTouched = true
        restoredIdentity = null
        selectedContact = null
        verificationConfirmed = false
        replyTarget = null
        replyReference = null
        pendingSend = null
        changedDraft()
    }
    // Local state is cleared first. The native side is then told to dismiss the code by id, but
    // only if a code was being shown.
    fun dismissCard() {
        val code = sharedCode
        sharedCode = null
        sharedCard = null
        codeExpiry?.cancel()
        codeExpiry = null
        code?.let { dismissNativeCode(it.id) }
    }
    fun clearProblem() { problem = false }

    // The preference is written on the IO dispatcher first. The in-memory flag and the service
    // start or stop follow only if that write succeeds. If requestStop throws, problem is set but
    // the written preference is not rolled back.
    fun setAutoConnect(value: Boolean) {
        viewModelScope.launch {
            preferenceMutex.withLock {
                try {
                    withContext(Dispatchers.IO) { applyAutoConnect(value) }
                    connectionEnabled = value
                    if (value) requestStart() else requestStop()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    problem = true
                }
            }
        }
    }

    fun start() = setAutoConnect(true)
    fun stop() = setAutoConnect(false)

    // setupComplete becomes true only after completeSetup has finished on the IO dispatcher.
    // Otherwise problem is set.
    fun finishSetup() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { completeSetup() }
                setupComplete = true
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                problem = true
            }
        }
    }

    // A fresh UUID goes to the service as START_REQUEST_ID. The completedStart collector in init
    // matches the service's completion against startPending to decide whether to refresh.
    private fun requestStart() {
        if (startPending != null) return
        val request = UUID.randomUUID().toString()
        startPending = request
        try {
            getApplication<Application>().startForegroundService(
                Intent(getApplication(), VeilidService::class.java)
                    .putExtra(VeilidService.START_REQUEST_ID, request),
            )
        } catch (_: Exception) {
            startPending = null
            problem = true
        }
    }

    // Stops the service, asks the node to stop, and then keeps checking for at most 120 responses
    // with 250 ms between them, about 30 seconds in all. Any failure throws, and setAutoConnect
    // reports it as a problem.
    private suspend fun requestStop() {
        startPending = null
        getApplication<Application>().stopService(Intent(getApplication(), VeilidService::class.java))
        var latest = nativeExecute(JSONObject().put("op", "stop"))
        // Poll the node until it reports that it is no longer running.
        repeat(120) {
            // A response that is not ok, or one carrying background_error, throws
            // IllegalStateException at once instead of polling further.
            check(latest.optBoolean("ok") && !latest.has("background_error"))
            val veilid = checkNotNull(latest.optJSONObject("state"))
            // The node counts as stopped only when running is false and connection is "stopped".
            // Either one alone keeps polling.
            if (!veilid.optBoolean("running") && veilid.optString("connection") == "stopped") return
            delay(250)
            latest = nativeExecute(JSONObject().put("op", "snapshot"))
        }
        throw IllegalStateException("Veilid shutdown did not complete")
    }

    fun createIdentity() {
        // Before the first native state arrives, identity creation is refused and reported as a
        // problem.
        if (!ready) {
            problem = true
            return
        }
        action(JSONObject().put("op", "create_identity").put("name", identityName.trim()))
    }

    fun share() = action(JSONObject().put("op", "share"))

    fun shareRich() = action(JSONObject().put("op", "share_rich"))
    fun requestLocalProfileConfirmation() {
        if (!busy && canConfirmLocalProfile) {
            // Captures the identity and device the user is looking at, so the confirmation is tied
            // to this exact pair.
            localProfileConfirmationContext = state.identity to state.device
            localProfileConfirmation = true
        }
    }
    fun dismissLocalProfileConfirmation() {
        if (!busy) {
            localProfileConfirmation = false
            localProfileConfirmationContext = null
        }
    }
    // Runs only when the dialog is open, nothing is busy, confirmation is still possible and the
    // pair still matches. The expected ids are also sent with the request.
    fun confirmLocalProfile() {
        val confirmedContext = localProfileConfirmationContext ?: return
        if (!busy && localProfileConfirmation && canConfirmLocalProfile &&
            confirmedContext == (state.identity to state.device)
        ) {
            localProfileConfirmation = false
            localProfileConfirmationContext = null
            action(
                JSONObject()
                    .put("op", "confirm_local_profile")
                    .put("expected_identity_id", confirmedContext.first)
                    .put("expected_device_id", confirmedContext.second),
            )
        }
    }
    fun requestCancelPendingLink() {
        if (!busy && canCancelPendingLink) cancelPendingLinkConfirmation = true
    }
    fun dismissCancelPendingLink() { if (!busy) cancelPendingLinkConfirmation = false }
    fun confirmCancelPendingLink() {
        if (!busy && cancelPendingLinkConfirmation && canCancelPendingLink) {
            cancelPendingLinkConfirmation = false
            // The shown card is dismissed only after the cancel request succeeds.
            action(JSONObject().put("op", "pairing_cancel")) { dismissCard() }
        }
    }

    fun reviewDevice(request: JSONObject, success: (() -> Unit)? = null) {
        // Any other op fails with IllegalArgumentException before a request is sent.
        require(
            request.optString("op") in setOf(
                "pairing_review_request",
                "pairing_review_grant",
                "device_review_revoke",
                "pairing_resume_grant",
            ),
        )
        action(request, success = success)
    }

    fun deviceRootCommand(request: JSONObject) {
        require(
            request.optString("op") in setOf(
                "pairing_invitation",
                "pairing_prepare_request",
                "pairing_approve",
                "pairing_complete",
                "revoke_device",
                "set_device_history",
            ),
        )
        action(request)
    }

    fun disableDeviceHistory(deviceId: String) {
        // Only applies to another device that is not revoked and still has history available. In
        // every other case nothing is sent.
        if (state.devices.any { it.id == deviceId && !it.current && !it.revoked && it.historyAvailable }) {
            action(JSONObject().put("op", "set_device_history").put("device_id", deviceId).put("enabled", false))
        }
    }

    // Each argument defaults to the current state, so a caller can change one setting and resend
    // the other two unchanged.
    fun privacy(
        readReceipts: Boolean = state.readReceipts,
        typingIndicators: Boolean = state.typingIndicators,
        retentionDays: Int = state.retentionDays,
    ) {
        action(
            JSONObject()
                .put("op", "set_privacy")
                .put("read_receipts", readReceipts)
                .put("typing_indicators", typingIndicators)
                .put("retention_days", retentionDays),
        )
    }

    fun importContact() {
        // The typed card is cleared only when the import succeeds, so a failed import keeps it for
        // another try.
        action(
            JSONObject().put("op", "import_contact").put("card", importCard),
            success = { importCard = "" },
        )
    }

    fun verify() {
        val contact = currentContact ?: return
        // Requires the user's explicit confirmation and sends the safety number shown for the
        // contact. The confirmation is reset after success.
        if (!verificationConfirmed) return
        action(
            JSONObject()
                .put("op", "verify_contact")
                .put("contact_id", contact.id)
                .put("safety_number", contact.safetyNumber),
            success = { verificationConfirmed = false },
        )
    }

    fun send() {
        val contact = currentContact ?: return
        val attachment = currentAttachment
        // Blank text with no attachment is refused unless there is a pending send to retry.
        // Sending is also blocked while an attachment is staging or a voice job is active.
        if (!draftReady || !contact.verified || voiceJob?.isActive == true ||
            (messageText.isBlank() && attachment == null && pendingSend == null) || attachmentPreparing
        ) return
        // A retry reuses the pending send's text, attachment, reply and message id exactly. It
        // does not read the composer again.
        val retry = pendingSend ?: VeilidPendingSend(
            contact = contact.id,
            identity = contact.identity,
            text = messageText,
            attachment = attachment?.id,
            reply = replyReference,
            id = UUID.randomUUID().toString(),
        )
        // The send is refused when the pending send belongs to another contact or identity, when
        // an attachment or reply is sent to a contact that is not rich-ready, when an attachment's
        // text is over 4,096 UTF-8 bytes, or when an attachment and a reply are combined. For
        // example, 2,000 three-byte characters make 6,000 bytes, which is refused.
        if (retry.contact != contact.id || retry.identity != contact.identity ||
            (retry.attachment != null || retry.reply != null) && !contact.richReady ||
            retry.attachment != null && retry.text.toByteArray().size > 4096 ||
            retry.attachment != null && retry.reply != null
        ) {
            problem = true
            return
        }
        // Recorded before the request starts, so the saved drafts carry the pending send and a
        // later reconcile can settle it.
        pendingSend = retry
        val request = JSONObject()
            .put("op", if (retry.attachment != null) "send_attachment" else if (retry.reply != null) "send_event" else "send")
            .put("contact_id", retry.contact)
            .put("text", retry.text)
            .put("message_id", retry.id)
        retry.attachment?.let { request.put("attachment_id", it) }
        retry.reply?.let { request.put("kind", "reply").put("target_message_id", it) }
        queueTyping(false)
        stashCurrentDraft()
        // The drafts, including the pending send, are saved before the native request runs.
        // completePending clears the sent parts only on success.
        action(request, beforeExecute = { persistDraftsNow() }) { completePending(retry) }
    }

    // Returns false, and opens no picker, unless a verified rich-ready contact is selected and no
    // send, action, staging, recording, attachment or reply is in progress.
    fun beginAttachmentSelection(stripMetadata: Boolean): Boolean {
        val contact = currentContact ?: return false
        if (!draftReady || pendingSend != null || busy || attachmentJob?.isActive == true ||
            voiceJob?.isActive == true || currentAttachment != null || replying ||
            !contact.verified || !contact.richReady
        ) return false
        pickerContact = contact.id to contact.identity
        pickerStripMetadata = stripMetadata
        attachmentError = null
        return true
    }

    fun selectedAttachment(uri: Uri?) {
        // The picker choice is used once. A result with no matching begin call is dropped, and a
        // null uri means the picker was cancelled.
        val selected = pickerContact ?: run {
            pickerContact = null
            return
        }
        pickerContact = null
        if (uri == null) return
        // The contact is looked up again by both id and identity, and must still be verified and
        // rich-ready after the picker returns.
        val contact = state.contacts.firstOrNull {
            it.id == selected.first && it.identity == selected.second && it.verified && it.richReady
        } ?: run {
            attachmentError = R.string.veilid_attachment_failed
            return
        }
        val strip = pickerStripMetadata
        // If staging is already running, a second pick is dropped silently.
        if (attachmentJob?.isActive == true) return
        preparingContact = contact.id
        attachmentProgress = null
        attachmentJob = viewModelScope.launch {
            try {
                // Progress is null when the total is unknown. Otherwise it is sent divided by
                // total, clamped to 0–1; for example, 512 of 2,048 bytes gives 0.25.
                val draft = attachmentRepository.stageAttachment(uri, contact.id, UUID.randomUUID().toString(), strip) { sent, total ->
                    attachmentProgress = total?.let { (sent.toFloat() / it).coerceIn(0f, 1f) }
                }
                // The staged attachment is stored both by contact id and in the identity's draft,
                // and changedDraft schedules a save.
                attachmentDrafts[contact.id] = contact.identity to draft
                val existing = privateDrafts[contact.identity]
                    ?: VeilidPrivateDraft(contact.id, contact.identity)
                privateDrafts[contact.identity] = existing.copy(attachment = draft)
                changedDraft()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                attachmentError = R.string.veilid_attachment_failed
            } finally {
                // Runs on failure and cancellation too, so the progress indicator never stays
                // stuck.
                preparingContact = null
                attachmentProgress = null
            }
        }
    }

    fun cancelAttachmentImport() {
        attachmentJob?.cancel()
        // Also discards any voice recording and cancels its job, not just the file staging.
        voiceRecorder?.stop(discard = true)
        voiceJob?.cancel()
    }

    fun beginVoicePermission(): Boolean {
        val contact = currentContact ?: return false
        // Permission is sought only while the app and the workspace are visible and the composer
        // is empty, with no attachment, reply, send, action, staging or recording in progress.
        if (!appForeground || !workspaceVisible || !draftReady || pendingSend != null ||
            busy || attachmentJob?.isActive == true || voiceJob?.isActive == true ||
            currentAttachment != null || replying || messageText.isNotBlank() ||
            !contact.verified || !contact.richReady
        ) return false
        microphoneChoice = contact.id to contact.identity
        microphoneChoiceAt = SystemClock.elapsedRealtime()
        attachmentError = null
        return true
    }

    fun voicePermission(granted: Boolean) {
        // The choice is used once, so repeated permission results start at most one recording.
        val choice = microphoneChoice ?: return
        microphoneChoice = null
        // The system permission is checked even when the result says granted. If it is missing,
        // the voice-permission error is shown.
        if (!granted ||
            getApplication<Application>().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            attachmentError = R.string.veilid_voice_permission
            return
        }
        val contact = currentContact ?: return
        // Every condition is checked again, because the selection or composer may have changed
        // during the prompt. The answer must also come within 60,000 ms of the request.
        if (!appForeground || !workspaceVisible || contact.id != choice.first ||
            contact.identity != choice.second ||
            SystemClock.elapsedRealtime() - microphoneChoiceAt > 60_000L ||
            !contact.verified || !contact.richReady || !draftReady || pendingSend != null ||
            busy || attachmentJob?.isActive == true || voiceJob?.isActive == true ||
            currentAttachment != null || replying || messageText.isNotBlank()
        ) return
        val recorder = VeilidVoiceRecorder()
        voiceRecorder = recorder
        recordingContact = contact.id
        recordingSeconds = 0
        val id = UUID.randomUUID().toString()
        queueTyping(false)
        voiceJob = viewModelScope.launch {
            voicePermissionBody(recorder, contact, id)
        }
    }

    // With discard false only the recorder is stopped and voiceJob keeps running. With discard
    // true the job is cancelled as well.
    fun stopVoiceRecording(discard: Boolean = false) {
        voiceRecorder?.stop(discard)
        if (discard) voiceJob?.cancel()
    }

    fun removeAttachment() {
        val contact = currentContact ?: return
        val attachment = currentAttachment ?: return
        if (busy || pendingSend != null) return
        viewModelScope.launch {
            try {
                // The attachment is discarded in the repository first. The map entry is removed
                // only if it still holds this attachment, since another one may have been staged
                // in the meantime.
                attachmentRepository.discard(attachment)
                if (attachmentDrafts[contact.id]?.second?.id == attachment.id) {
                    attachmentDrafts.remove(contact.id)
                }
                privateDrafts[contact.identity]?.let {
                    privateDrafts[contact.identity] = it.copy(attachment = null)
                }
                changedDraft()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                attachmentError = R.string.veilid_attachment_failed
                // After a failed discard, the attachment is forgotten by the checked set and
                // reconciled again, so the node's status decides whether it stays.
                checkedAttachments.remove(attachment.id)
                reconcileAttachmentDrafts()
            }
        }
    }

    // Returns the suggested file name for the save dialog, or null when the attachment is
    // incomplete or another read is running. The current contact id is captured for the export.
    fun prepareExport(info: VeilidAttachmentInfo): String? {
        if (!info.complete || attachmentReading) return null
        exportChoice = info to currentContact?.id
        attachmentError = null
        return info.name
    }

    fun exportSelected(uri: Uri?) {
        // The export choice is used once. A null uri means the save dialog was cancelled.
        val selected = exportChoice ?: run {
            exportChoice = null
            return
        }
        exportChoice = null
        if (uri == null) return
        // Set before the launch so prepareExport and openAttachment refuse a second read until
        // this export ends.
        attachmentReading = true
        viewModelScope.launch {
            try {
                attachmentRepository.export(
                    attachmentId = selected.first.id,
                    destination = uri,
                    expectedSize = selected.first.size,
                    contactId = selected.second,
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                attachmentError = R.string.veilid_attachment_save_failed
            } finally {
                attachmentReading = false
            }
        }
    }

    fun openAttachment(info: VeilidAttachmentInfo) {
        // Both previews are closed before a new load starts. The contact id is captured now, not
        // when the load runs.
        if (!info.complete || attachmentReading) return
        dismissMediaPreview()
        dismissPreview()
        attachmentReading = true
        attachmentError = null
        val contact = currentContact?.id
        mediaLoadJob = viewModelScope.launch {
            showAttachment(info, contact)
        }
    }

    fun dismissPreview() {
        preview = null
    }

    fun dismissMediaPreview() {
        // The media source of a shown preview is closed before the reference is dropped.
        if (mediaLoadJob?.isActive == true) mediaLoadJob?.cancel()
        mediaPreview?.second?.close()
        mediaPreview = null
    }

    fun reply(message: VeilidMessage?) {
        if (!draftReady || pendingSend != null || voiceJob?.isActive == true) return
        // A null message just clears the reply. A real target needs a verified rich-ready contact
        // and no staged attachment, and the target must not be deleted, expired or synchronized.
        if (message != null && (!verifiedRichReady(currentContact) ||
            currentAttachment != null || message.deleted ||
            message.expired || message.synchronized)
        ) return
        replyTarget = message
        replyReference = message?.id
        pendingSend = null
        changedDraft()
    }

    fun event(
        kind: String,
        target: String,
        text: String = "",
        reaction: String = "",
        remove: Boolean = false,
        success: (() -> Unit)? = null,
    ) {
        val contact = currentContact ?: return
        // Only reaction, edit and delete are accepted, and only for a verified rich-ready contact
        // while nothing is busy.
        if (!contact.verified || !contact.richReady || busy || kind !in setOf("reaction", "edit", "delete")) return
        val visible = contact.messages.firstOrNull { it.id == target }
        // Synchronized messages cannot be targeted. A target that is not in the visible list is
        // still sent.
        if (visible?.synchronized == true) return
        val proposal = JSONObject()
            .put("op", "send_event")
            .put("contact_id", contact.id)
            .put("kind", kind)
            .put("target_message_id", target)
            .put("text", text)
            .put("reaction", reaction)
            .put("remove", remove)
        // The key is built before message_id is added, so the same event sent again produces the
        // same key and reuses the stored request.
        val proposalKey = contact.identity + proposal
        val payload = pendingEvents[proposalKey] ?: proposal.put("message_id", UUID.randomUUID().toString())
            .also {
                // When 64 different events are pending, a new one is refused and problem is set. A
                // known key is still retried.
                if (pendingEvents.size >= 64) return problem.let { problem = true }
                pendingEvents[proposalKey] = it
            }
        // The pending entry is dropped only when the event succeeds. A failed event keeps its id
        // for the next attempt.
        action(payload, success = { pendingEvents.remove(proposalKey); success?.invoke() })
    }

    fun markVisibleRead(message: VeilidMessage) {
        val contact = currentContact ?: return
        // Read events go out only when read receipts are on, for incoming messages that are
        // visible and not deleted, expired or synchronized.
        if (!state.readReceipts || !contact.richReady || !contact.verified ||
            message.direction != "incoming" || message.deleted || message.expired || message.synchronized
        ) return
        val readTarget = contact.identity + message.id
        // add returns false for a key already sent, so duplicates stop here. Once the set grows
        // past 2,048 keys, the oldest are evicted.
        if (!seenReadTargets.add(readTarget)) return
        while (seenReadTargets.size > 2_048) seenReadTargets.remove(seenReadTargets.first())
        val request = JSONObject()
            .put("op", "send_event")
            .put("contact_id", contact.id)
            .put("kind", "read")
            .put("target_message_id", message.id)
            .put("message_id", UUID.randomUUID().toString())
        // This call bypasses action(), so it neither needs nor sets busy. If the node does not
        // accept it, or it fails or is cancelled, the key is removed so the message can be
        // reported later.
        viewModelScope.launch {
            try {
                val response = nativeExecute(request)
                if (!response.optBoolean("accepted")) seenReadTargets.remove(readTarget)
            } catch (exception: CancellationException) {
                seenReadTargets.remove(readTarget)
                throw exception
            } catch (_: Exception) {
                seenReadTargets.remove(readTarget)
            }
        }
    }

    private fun queueTyping(active: Boolean) {
        // Any earlier typing hint still waiting is cancelled, even when the checks below then
        // return without sending anything.
        typingJob?.cancel()
        val contact = currentContact ?: return
        if (!state.typingIndicators || !contact.verified || !contact.richReady ||
            !active && advertisedTypingContact != contact.id
        ) return
        if (!active) advertisedTypingContact = null
        typingJob = viewModelScope.launch {
            try {
                queueTypingBody(active, contact)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Typing hints are best effort.
            }
        }
    }

    private fun verifiedRichReady(contact: VeilidContact?) = contact?.verified == true && contact.richReady

    private fun action(
        request: JSONObject,
        beforeExecute: (suspend () -> Unit)? = null,
        success: (() -> Unit)? = null,
    ) {
        // While another action runs, new requests are dropped silently. busy is set here and
        // problem is cleared before the request is launched.
        if (busy) return
        val sendRequest = request.optString("op") in setOf("send", "send_attachment", "send_event")
        val messageId = request.optString("message_id")
        // The message id is registered before the launch, so a reconcile running at the same time
        // skips this send.
        if (sendRequest) activeSendIds += messageId
        busy = true
        problem = false
        viewModelScope.launch {
            runAction(beforeExecute, request, sendRequest, messageId.takeIf { sendRequest }, success)
        }
    }

    internal suspend fun sendStatus(contact: Int, id: String): Boolean? {
        // Returns null for contact ids ≤ 0 or an empty message id without asking the node.
        if (contact <= 0 || id.isEmpty()) return null
        return try {
            val response = withContext(Dispatchers.IO) {
                nativeExecute(
                    JSONObject()
                        .put("op", "send_status")
                        .put("contact_id", contact)
                        .put("message_id", id),
                )
            }
            // Only an ok response whose accepted field is a real Boolean counts as an answer.
            // Anything else, including failures, yields null, which reconcilePendingSends leaves
            // alone.
            if (response.optBoolean("ok") && response.opt("accepted") is Boolean) {
                response.getBoolean("accepted")
            } else {
                null
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            null
        }
    }

    internal fun releaseRejectedSend(contact: Int, id: String) {
        // Finds the draft whose pending send has this id for this contact. It clears only the
        // pending part and keeps the text and attachment so the user can send again.
        privateDrafts.values.firstOrNull { it.contact == contact && it.pending?.id == id }?.let { draft ->
            privateDrafts[draft.identity] = draft.copy(pending = null)
            if (currentContact?.identity == draft.identity) loadSelectedDraft()
            changedDraft()
            // Its attachment is checked again with the node, because a rejected send may have left
            // it in any state.
            draft.attachment?.id?.let { checkedAttachments.remove(it); reconcileAttachmentDrafts() }
        }
        // Pending events with the rejected message id are dropped, so a retry gets a new id.
        pendingEvents.entries.removeAll { it.value.optInt("contact_id") == contact && it.value.optString("message_id") == id }
    }

    private fun stashCurrentDraft() {
        if (!draftReady) return
        val contact = currentContact ?: return
        // Built from the composer fields for the selected contact. A draft with no text,
        // attachment, pending send or reply is removed rather than stored.
        val draft = VeilidPrivateDraft(
            contact = contact.id,
            identity = contact.identity,
            body = messageText,
            attachment = currentAttachment,
            pending = pendingSend,
            reply = replyReference,
        )
        if (draft.body.isEmpty() && draft.attachment == null && draft.pending == null && draft.reply == null) {
            privateDrafts.remove(contact.identity)
        } else {
            privateDrafts[contact.identity] = draft
        }
    }

    private fun loadSelectedDraft() {
        val contact = currentContact
        // A draft is ignored if its stored contact id differs from the selected id, even when the
        // identity matches.
        val draft = contact?.let { privateDrafts[it.identity] }?.takeIf { it.contact == contact.id }
        messageText = draft?.body.orEmpty()
        pendingSend = draft?.pending
        replyReference = draft?.reply
        // The reply target is looked up among the current messages. It is null if the message is
        // not loaded, while replyReference keeps the id.
        replyTarget = draft?.reply?.let { reply -> contact?.messages?.firstOrNull { it.id == reply } }
    }

    internal fun restoreDraftSelection() {
        val identity = restoredIdentity
        // Runs only while the user has not navigated, nothing is selected and a saved identity is
        // still waiting. It is cleared once a matching contact appears.
        if (navigationTouched || selectedContact != null || identity == null) return
        state.contacts.firstOrNull { it.identity == identity }?.let {
            selectedContact = it.id
            restoredIdentity = null
            loadSelectedDraft()
        }
    }

    private fun draftSnapshot(): VeilidDraftSnapshot =
        VeilidDraftSnapshot(currentContact?.identity ?: restoredIdentity, privateDrafts.values.toList())

    internal fun changedDraft() {
        if (!draftReady) return
        stashCurrentDraft()
        // Each call restarts the 250 ms timer. Typing "abc" quickly writes once, 250 ms after the
        // "c".
        draftTimer?.cancel()
        draftTimer = viewModelScope.launch {
            try {
                delay(250)
                persistDraftsNow()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                draftStorageProblem = true
            }
        }
    }

    private suspend fun persistDraftsNow() {
        // Throws if called before the drafts load. The composer is stashed again so the saved
        // snapshot holds its latest state.
        check(draftReady)
        stashCurrentDraft()
        // The mutex makes debounced saves, flushes and the final save in onCleared run one at a
        // time, so one write cannot overlap another.
        draftMutex.withLock {
            try {
                val snapshot = draftSnapshot()
                withContext(Dispatchers.IO) { privateDraftStore.save(snapshot, checkNotNull(draftWriterLease)) }
                draftStorageProblem = false
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Failure is flagged and then rethrown, so send() sees a failed pre-send save
                // through beforeExecute.
                draftStorageProblem = true
                throw exception
            }
        }
    }

    // Saves right away instead of waiting out the debounce, and also tells the contact that typing
    // has stopped.
    fun flushDrafts() {
        if (!draftReady) return
        stashCurrentDraft()
        draftTimer?.cancel()
        queueTyping(false)
        viewModelScope.launch {
            try {
                persistDraftsNow()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                draftStorageProblem = true
            }
        }
    }

    private fun completePending(intent: VeilidPendingSend) {
        val current = privateDrafts[intent.identity] ?: return
        // Only the draft whose pending id matches this send is settled, so a stale completion
        // cannot clear a newer send.
        if (current.pending?.id != intent.id) return
        // Text is cleared only when it still equals what was sent. For example, a sent "hi"
        // against a draft body of "hi" leaves "".
        val remainingText = if (current.body == intent.text) "" else current.body
        // The attachment is kept only if it is a different one from the one just sent. The reply
        // is always cleared.
        val remainingAttachment = current.attachment?.takeIf { it.id != intent.attachment }
        if (remainingAttachment == null) attachmentDrafts.remove(current.contact)
        val updated = current.copy(
            body = remainingText,
            attachment = remainingAttachment,
            pending = null,
            reply = null,
        )
        // A draft with nothing left is removed entirely instead of stored empty.
        if (remainingText.isEmpty() && remainingAttachment == null) {
            privateDrafts.remove(intent.identity)
        } else {
            privateDrafts[intent.identity] = updated
        }
        if (currentContact?.identity == intent.identity) loadSelectedDraft()
        changedDraft()
    }

    internal fun reconcileDraftsFromSnapshot() {
        // A pending send counts as delivered when its id already appears as an outgoing message of
        // the same contact and identity.
        privateDrafts.values.toList().forEach { draft ->
            val pending = draft.pending ?: return@forEach
            val contact = state.contacts.firstOrNull {
                it.id == pending.contact && it.identity == pending.identity
            } ?: return@forEach
            val message = contact.messages.firstOrNull {
                it.id == pending.id &&
                    it.direction == "outgoing"
            }
            if (message != null) completePending(pending)
        }
        reconcileAttachmentDrafts()
        reconcilePendingSends()
    }

    private fun reconcilePendingSends() {
        if (!draftReady || state.identity.isEmpty()) return
        privateDrafts.values.toList().forEach { draft ->
            val pending = draft.pending ?: return@forEach
            // Sends still running through action() are skipped, and so are sends whose status
            // query is already in flight.
            if (pending.id in activeSendIds || !checkingSendIds.add(pending.id)) return@forEach
            viewModelScope.launch {
                try {
                    val accepted = sendStatus(pending.contact, pending.id)
                    // The result is applied only if no new send took this id meanwhile and the
                    // draft still holds the same pending send. A null result changes nothing.
                    if (pending.id !in activeSendIds && privateDrafts[pending.identity]?.pending?.id == pending.id) {
                        when (accepted) {
                            true -> completePending(pending)
                            false -> releaseRejectedSend(pending.contact, pending.id)
                            null -> Unit
                        }
                    }
                } finally {
                    // Cleared in finally, so the next reconcile can query again even after a
                    // failure.
                    checkingSendIds.remove(pending.id)
                }
            }
        }
    }

    private fun reconcileAttachmentDrafts() {
        if (!draftReady || state.identity.isEmpty()) return
        privateDrafts.values.toList().forEach { draft ->
            val attachment = draft.attachment ?: return@forEach
            // Each attachment id is queried only once. It is queried again only after its id is
            // removed from the set.
            if (!checkedAttachments.add(attachment.id)) return@forEach
            viewModelScope.launch {
                try {
                    val response = nativeExecute(
                        JSONObject()
                            .put("op", "attachment_draft_status")
                            .put("contact_id", draft.contact)
                            .put("attachment_id", attachment.id),
                    )
                    // A response that is not ok, or has no Boolean exists field, allows the
                    // attachment to be checked again later.
                    if (!response.optBoolean("ok") || response.opt("exists") !is Boolean) {
                        checkedAttachments.remove(attachment.id)
                        return@launch
                    }
                    val current = privateDrafts[draft.identity] ?: return@launch
                    // The draft may have changed while the query ran. The result is dropped unless
                    // the draft still holds this attachment.
                    if (current.attachment?.id != attachment.id) return@launch
                    // A non-null accepted_message_id means the attachment already went out. A
                    // matching pending send is completed, and the attachment itself is left in
                    // place.
                    if (!response.isNull("accepted_message_id")) {
                        val accepted = response.opt("accepted_message_id") as? String
                        if (current.pending != null && accepted == current.pending.id) {
                            completePending(current.pending)
                        }
                        return@launch
                    }
                    // If the node no longer has the attachment, it is dropped along with any
                    // pending send, and the user is told it expired.
                    if (!response.getBoolean("exists")) {
                        privateDrafts[draft.identity] = current.copy(pending = null, attachment = null)
                        attachmentDrafts.remove(draft.contact)
                        if (currentContact?.identity == draft.identity) loadSelectedDraft()
                        attachmentError = R.string.veilid_attachment_expired
                        changedDraft()
                    }
                } catch (exception: CancellationException) {
                    checkedAttachments.remove(attachment.id)
                    throw exception
                } catch (_: Exception) {
                    checkedAttachments.remove(attachment.id)
                }
            }
        }
    }

    override fun onCleared() {
        appForeground = false
        workspaceVisible = false
        microphoneChoice = null
        voiceRecorder?.stop(discard = true)
        dismissMediaPreview()
        preview = null
        if (draftReady) {
            stashCurrentDraft()
            // The snapshot and lease are captured before clearing goes on, so the write saves the
            // drafts as they are now.
            val snapshot = draftSnapshot()
            val writerLease = draftWriterLease
            // viewModelScope is cancelled when the view model is cleared, so the final save runs
            // on its own IO scope. That scope cancels itself once the save finishes.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            finalDraftWrite = scope.launch {
                try {
                    // Takes the same mutex as persistDraftsNow, so this save waits for any save
                    // already under way.
                    draftMutex.withLock {
                        privateDraftStore.save(snapshot, checkNotNull(writerLease))
                    }
                } catch (_: Exception) {
                    // Nothing is left to report to once the view model is cleared.
                } finally {
                    scope.cancel()
                }
            }
        }
        super.onCleared()
    }

    // Switches to the main dispatcher before stashing the composer fields and saving.
    internal suspend fun awaitDraftPersistence() = withContext(Dispatchers.Main) {
        persistDraftsNow()
    }

    // Returns at once when onCleared started no final write, for example when the drafts never
    // loaded.
    internal suspend fun awaitFinalDraftPersistence() { finalDraftWrite?.join() }
}
