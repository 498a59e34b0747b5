/*
 * Runs a group-chat screen. It mirrors native state updates into `state` and keeps one composer
 * draft per group, held in `drafts` under the bare group id. User edits go into the editor fields,
 * are stashed into `drafts`, and are saved after a short delay using a writer lease claimed when
 * loading starts. Network operations go through `action`, which allows one request at a time
 * through `busy`. Until the stored drafts have loaded and `draftReady` is true, editing, sending
 * and saving are refused. A send is saved as pending before its request goes out, and an accepted
 * outgoing message with the same id clears that draft.
 */
package org.fenvirex.communicator

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The defaults bind to VeilidNative and a fixed store name; the store, the update flow, the
 * request executor and the preferences name can each be passed in instead.
 */
class VeilidGroupViewModel @JvmOverloads constructor(
    application: Application,
    private val store: VeilidPrivateDraftStore =
        VeilidPrivateDraftStore(DraftStore(application, "veilid-groups-m7"), "veilid-groups-m7"),
    private val updates: StateFlow<VeilidState> = VeilidNative.state,
    private val execute: suspend (JSONObject) -> JSONObject = { request ->
        VeilidNative.execute(application, request)
    },
    navigationName: String = "veilid-navigation",
) : AndroidViewModel(application) {
    var state by mutableStateOf(VeilidState())
        private set
    var selectedGroup by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf(false)
        private set
    var draftReady by mutableStateOf(false)
        private set
    var storageProblem by mutableStateOf(false)
        private set
    var text by mutableStateOf("")
        private set
    var replyTo by mutableStateOf<String?>(null)
        private set
    private val drafts = mutableStateMapOf<String, VeilidPrivateDraft>()
    private val writer = Mutex()
    // Stays null until `claimWriter` returns at startup; every save wraps it in `checkNotNull`, so
    // a save before loading throws.
    private var writerLease: Long? = null
    private var saveTimer: Job? = null
    private var finalWrite: Job? = null
    private val navigation = application.getSharedPreferences(navigationName, Context.MODE_PRIVATE)

    private var restoredGroup: String? = null
    // If the preference holds a value of another type, it falls back to false.
    private var restoreOpen = try {
        navigation.getBoolean("group_open", false)
    } catch (_: ClassCastException) {
        false
    }
    // Set by `select` and `back`; after that, `restoreSelection` never changes the user's choice.
    private var touched = false

    val savedDrafts: Map<String, VeilidPrivateDraft> get() = drafts.toMap()
    // A send that has been started but not confirmed; while it is set, `text` ignores edits and
    // `send` retries it with the same message id.
    private var pending: VeilidPendingSend? = null
    val sendPending get() = pending != null

    // Pairs a create request's fingerprint with the group id generated for it.
    private var pendingCreate: Pair<String, String>? = null

    val currentGroup: VeilidGroup? get() = state.groups.firstOrNull { it.id == selectedGroup }
    val eligibleContacts: List<VeilidContact>
        get() = state.contacts.filter { it.verified && it.richReady && it.richGroups }

    init {
        viewModelScope.launch {
            // Each emission replaces `state`; restore and reconciliation wait until drafts have
            // loaded, because both read `drafts`.
            updates.collect {
                state = it
                if (draftReady) {
                    restoreSelection()
                    reconcileAccepted()
                }
            }
        }
        viewModelScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    store.claimWriter() to store.load()
                }
                writerLease = loaded.first
                // Any failed check here or in the id check below leaves `draftReady` false and
                // sets `storageProblem`, so nothing is saved over the stored file.
                loaded.second.drafts.forEach { draft ->
                    require(draft.contact == 1 && draft.identity.startsWith(prefix) && draft.attachment == null && draft.pending?.attachment == null)
                }
                loaded.second.drafts.forEach { draft ->
                    val id = draft.identity.removePrefix(prefix)
                    requireCanonicalGroup(id)
                    drafts[id] = draft
                }
                // The stored active identity becomes a candidate group, opened later by
                // `restoreSelection` once that group appears in `state`.
                restoredGroup = loaded.second.activeIdentity?.let {
                    require(it.startsWith(prefix))
                    val restored = it.removePrefix(prefix)
                    requireCanonicalGroup(restored)
                    restored
                }
                draftReady = true
                restoreSelection()
                reconcileAccepted()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                storageProblem = true
            }
        }
    }

    fun clearProblem() {
        problem = false
    }

    fun select(id: String) {
        requireCanonicalGroup(id)
        // Stashing first keeps the old group's text under its own id before the editor is reloaded
        // for `id`.
        stash()
        touched = true
        restoreOpen = true
        navigation.edit().putBoolean("group_open", true).apply()
        selectedGroup = id
        loadEditor()
        changed()
    }
    fun back() {
        stash()
        touched = true
        // Clearing `restoredGroup` makes `snapshot` record no active group.
        restoredGroup = null
        restoreOpen = false
        navigation.edit().putBoolean("group_open", false).apply()
        selectedGroup = null
        text = ""
        pending = null
        replyTo = null
        changed()
    }
    fun text(value: String) {
        if (draftReady && pending == null && !busy) {
            // Input longer than 16,000 characters is cut, not refused.
            text = value.take(16_000)
            changed()
        }
    }
    fun reply(message: VeilidMessage?) {
        // A null message clears the reply target; the call does nothing for groups the user has
        // not joined, frozen groups, or while a send is pending.
        currentGroup?.takeIf {
            draftReady && pending == null && it.canReply && it.joined && !it.frozen
        }?.let {
            replyTo = message?.id
            changed()
        }
    }

    fun create(title: String, contacts: Set<Int>, success: (() -> Unit)? = null) {
        if (busy) return
        // Invalid input returns silently, with no `problem` set.
        if (title.isBlank() || contacts.isEmpty() || contacts.size > 7 || contacts.any { id ->
                eligibleContacts.none { it.id == id }
            }) return
        // The title is trimmed and the ids sorted, so " Team " with {3,1} and "Team" with {1,3}
        // give the same fingerprint and reuse one group id.
        val fingerprint = JSONObject()
            .put("title", title.trim().take(128))
            .put("contact_ids", JSONArray(contacts.sorted()))
            .toString()
        // Retrying the same request reuses its group id.
        val id = pendingCreate?.takeIf { it.first == fingerprint }?.second ?: UUID.randomUUID().toString().also {
            pendingCreate = fingerprint to it
        }
        // The request is rebuilt from the fingerprint string, so the fields sent are exactly the
        // ones compared on retry.
        val request = JSONObject(fingerprint).put("op", "group_create").put("group_id", id)
        action(request, success = {
            pendingCreate = null
            select(id)
            success?.invoke()
        })
    }

    fun update(title: String, contacts: Set<Int>, success: (() -> Unit)? = null) {
        val group = currentGroup ?: return
        if (!group.admin || !group.joined || group.frozen || title.isBlank() || contacts.isEmpty() ||
            contacts.size > 7 || contacts.any { id -> eligibleContacts.none { it.id == id } }
        ) return
        val request = JSONObject()
            .put("op", "group_update")
            .put("group_id", group.id)
            .put("title", title.trim().take(128))
            .put("contact_ids", JSONArray(contacts.sorted()))
        action(request, success = success)
    }

    fun accept() {
        // Only an invite not yet joined and not frozen can be accepted.
        val group = currentGroup?.takeIf { !it.joined && !it.frozen } ?: return
        action(JSONObject().put("op", "group_accept").put("group_id", group.id))
    }

    fun leave(success: (() -> Unit)? = null) {
        val group = currentGroup ?: return
        action(
            JSONObject().put("op", "group_leave").put("group_id", group.id),
            success = {
                back()
                success?.invoke()
            },
        )
    }

    fun discardDraft() {
        val group = currentGroup ?: return
        drafts.remove(group.id)
        text = ""
        pending = null
        replyTo = null
        changed()
    }

    fun send() {
        val group = currentGroup ?: return
        // `&&` binds tighter than `||`: this returns when the text is blank and nothing is
        // pending.
        if (!draftReady || busy || text.isBlank() && pending == null) return
        // Membership checks apply only to a new send; a pending retry keeps the epoch and hash it
        // was created with.
        if (pending == null && (!group.joined || group.frozen || group.membershipHash.isBlank())) return
        val send = pending ?: VeilidPendingSend(
            1,
            prefix + group.id,
            text,
            null,
            replyTo,
            UUID.randomUUID().toString(),
            group.epoch,
            group.membershipHash,
        )
        val revision = send.contextRevision
        val hash = send.contextHash
        // A pending send from another group, or one with no epoch or hash, is refused and flagged.
        if (send.identity != prefix + group.id || revision == null || hash.isNullOrBlank()) {
            problem = true
            return
        }
        // `pending` is set and stashed before `persist` runs in `before`, so the message id is
        // saved before the request; if that save throws, `action` sets `problem` and nothing is
        // sent.
        pending = send
        stash()
        val request = JSONObject()
            .put("op", "group_send")
            .put("group_id", group.id)
            .put("text", send.text)
            .put("message_id", send.id)
            .put("expected_epoch", revision)
            .put("membership_hash", hash)
        send.reply?.let { request.put("reply_to", it) }
        action(
            request,
            before = { persist() },
            success = { complete(group.id, send.id) },
        )
    }

    // `busy` is set before launching, so a second call made before the coroutine starts is also
    // dropped.
    private fun action(request: JSONObject, before: (suspend () -> Unit)? = null, success: (() -> Unit)? = null) {
        if (busy) return
        busy = true
        problem = false
        viewModelScope.launch {
            try {
                before?.invoke()
                val response = execute(request)
                // A state in the response replaces `state` at once; later flow emissions overwrite
                // it.
                response.optJSONObject("state")?.let { state = VeilidState.parse(it) }
                // A send counts only if accepted is true and the echoed message id matches, so an
                // accepted reply naming another id is flagged.
                val accepted = if (request.optString("op") == "group_send") {
                    response.optBoolean("accepted") &&
                        response.optString("message_id") == request.optString("message_id")
                } else {
                    response.optBoolean("ok")
                }
                if (accepted) success?.invoke() else problem = true
                // A background error flags `problem` even after success ran.
                if (response.has("background_error")) problem = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                problem = true
            } finally {
                busy = false
            }
        }
    }

    private fun stash() {
        if (!draftReady) return
        val id = selectedGroup ?: return
        // A group with no text, pending send or reply has its entry removed, so empty drafts are
        // not saved.
        if (text.isEmpty() && pending == null && replyTo == null) {
            drafts.remove(id)
        } else {
            drafts[id] = VeilidPrivateDraft(1, prefix + id, text, null, pending, replyTo)
        }
    }

    private fun loadEditor() {
        val draft = selectedGroup?.let { drafts[it] }
        text = draft?.body.orEmpty()
        pending = draft?.pending
        replyTo = draft?.reply
    }

    private fun restoreSelection() {
        // Applies at most once: it stops once the user has acted, and waits for later states until
        // the restored group exists.
        if (touched || !restoreOpen || selectedGroup != null) return
        val id = restoredGroup?.takeIf { restored -> state.groups.any { it.id == restored } } ?: return
        selectedGroup = id
        restoredGroup = null
        loadEditor()
    }

    private fun changed() {
        // A new call cancels the previous timer, so with edits 100 ms apart, only the last one
        // saves, 250 ms after it.
        if (!draftReady) return
        stash()
        saveTimer?.cancel()
        saveTimer = viewModelScope.launch {
            delay(250)
            try {
                persist()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                storageProblem = true
            }
        }
    }

    private fun snapshot() = VeilidDraftSnapshot(
        (selectedGroup ?: restoredGroup)?.let { prefix + it },
        drafts.values.toList(),
    )

    private suspend fun persist() {
        // Stashes again and then takes the mutex, so saves run one at a time and each writes the
        // newest editor contents.
        check(draftReady)
        stash()
        writer.withLock {
            val value = snapshot()
            try {
                withContext(Dispatchers.IO) {
                    store.save(value, checkNotNull(writerLease))
                }
            } catch (error: Exception) {
                storageProblem = true
                throw error
            }
            // Reset only after a save succeeds; a failure sets it and rethrows to the caller.
            storageProblem = false
        }
    }

    // Saves at once without the delay, cancelling any timed save.
    fun flushDrafts() {
        if (!draftReady) return
        stash()
        saveTimer?.cancel()
        viewModelScope.launch {
            try {
                persist()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                storageProblem = true
            }
        }
    }

    private fun complete(group: String, message: String) {
        // The draft is removed only if its pending id still matches, so a draft that replaced the
        // send is kept.
        if (drafts[group]?.pending?.id == message) {
            drafts.remove(group)
            if (selectedGroup == group) loadEditor()
            changed()
        }
    }

    private fun reconcileAccepted() {
        // Works on a copy, because `complete` removes entries from `drafts`.
        val accepted = drafts.toMap().filter { (group, draft) ->
            val pending = draft.pending ?: return@filter false
            state.groups.firstOrNull { it.id == group }?.messages.orEmpty().any {
                it.id == pending.id && it.direction == "outgoing"
            }
        }
        accepted.forEach { (group, draft) -> complete(group, draft.pending?.id ?: return@forEach) }
    }

    override fun onCleared() {
        // The snapshot and lease are read right away, before the view model's state is gone; the
        // scope cancels itself once the save ends.
        if (draftReady) {
            stash()
            val value = snapshot()
            val lease = writerLease
            // A separate scope lets the final save finish after viewModelScope is cancelled.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            finalWrite = scope.launch {
                try {
                    writer.withLock { store.save(value, checkNotNull(lease)) }
                } catch (_: Exception) {
                } finally {
                    scope.cancel()
                }
            }
        }
        super.onCleared()
    }

    // Runs on Main because `persist` reads and writes Compose state.
    internal suspend fun awaitDraftPersistence() = withContext(Dispatchers.Main) { persist() }
    internal suspend fun awaitFinalDraftPersistence() {
        // Waits for the save started in `onCleared`, if any.
        finalWrite?.join()
    }

    private fun requireCanonicalGroup(id: String) {
        // Only the lowercase standard form passes: an uppercase UUID changes when turned back into
        // a string and fails the check, and a non-UUID throws in `fromString`.
        require(UUID.fromString(id).toString() == id)
    }

    // Prefix joined to the group id to form each draft's identity in the store.
    private companion object { const val prefix = "chat-group:" }
}
