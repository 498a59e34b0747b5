/*
 * Hosts the app's single Compose screen and switches it between the draft app, the carrier SMS/MMS
 * inbox, the sample inbox, the private Veilid workspace, and the setup and settings screens.
 * Navigation lives in Compose-observable flags that the show* methods set together, and
 * activityContent draws the first screen whose flag is set, in a fixed priority order. Every
 * incoming intent passes through handleSmsIntent, which resets open panels and then opens a route.
 * Conversation routes all go through openInboxRoute, which checks the target against the current
 * SMS and Veilid state before opening it. View models are fetched in onCreate before any of these
 * methods run, onStop flushes their drafts, and Veilid identity actions first wait for a
 * device-credential confirmation.
 */
package org.fenvirex.communicator

import android.Manifest
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ReportDrawnWhen
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.fenvirex.hardware.api.AndroidHardware
import org.fenvirex.hardware.api.CommunicatorHardware
import org.fenvirex.hardware.clicks.ClicksCompatibility
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Built lazily on first access, after the activity has a context; only the hardware settings
     * screen reads it.
     */
    private val hardware by lazy { ClicksCompatibility(AndroidHardware(applicationContext)) }
    /**
     * Assigned in onCreate. Any method that runs before onCreate would throw here, which is why
     * onResume checks isInitialized.
     */
    private lateinit var model: DraftViewModel
    /**
     * Internal so package-level helpers can read it; only this class assigns it.
     */
    internal lateinit var sms: SmsViewModel
        private set
    private lateinit var phoneContacts: PhoneContactsViewModel
    internal lateinit var mms: MmsViewModel
        private set
    private lateinit var inboxUnread: InboxUnreadViewModel
    private lateinit var inboxOrganization: InboxOrganizationViewModel
    internal lateinit var veilid: VeilidViewModel
        private set
    internal lateinit var veilidGroups: VeilidGroupViewModel
        private set
    private lateinit var navigation: DraftNavigation
    /**
     * Stays null until sampleModel asks the ViewModelProvider for it, or until onCreate restores
     * saved state. flushSamples does nothing while it is null.
     */
    private var samples: SampleInboxModel? = null
    /**
     * The coroutine that is opening a launcher shortcut. Each other navigation cancels it, so a
     * slow shortcut lookup cannot override a screen the user picked in the meantime.
     */
    private var launcherEntryJob: Job? = null
    /**
     * State-backed flags: reading them in activityContent makes any change recompose the screen
     * choice.
     */
    private var smsMode by mutableStateOf(true)
    private var sampleMode by mutableStateOf(true)
    private var messagingSettingsOpen by mutableStateOf(false)
    private var hardwareSettingsOpen by mutableStateOf(false)
    private var deviceLinkSetup by mutableStateOf(false)
    internal var setupOpen by mutableStateOf(false)
    private var launcherNewMessage by mutableStateOf(false)
    private var appSettingsOpen by mutableStateOf(false)
    /**
     * A plain field, not observed. It is only set together with showDrafts, whose state changes
     * trigger the recomposition that reads it.
     */
    private var legacyMessageDraft = false
    private var messageDraftsOpen by mutableStateOf(false)
    /**
     * The id under which an external MMS share is imported. It is saved in the instance state, so
     * a recreated activity reuses the same id for the same share.
     */
    internal var pendingMmsShareId by mutableStateOf<String?>(null)
    /**
     * Set once a share intent has failed, and saved, so a recreated activity that still holds the
     * old intent does not import it again.
     */
    var mmsShareConsumed = false
    private var notificationsGranted by mutableStateOf(true)
    internal var veilidMode by mutableStateOf(false)
    internal var privateReply by mutableStateOf<PrivateReply?>(null)
    internal var privateReplies by mutableStateOf<List<PrivateReply>?>(null)
    internal var discardReply by mutableStateOf<PrivateReply?>(null)
    internal var draftReplies by mutableStateOf<List<PrivateReply>>(emptyList())
    /**
     * Set whenever an intent explicitly asks for a message screen, and carried across recreation
     * in the saved state.
     */
    var explicitMessageEntry = false
    /**
     * The result code is ignored; the refresh reads the new SMS access state, so a granted or
     * refused role shows up either way.
     */
    private val roleRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        sms.refresh()
    }
    /**
     * The SMS permission grant results are not read either; sms.refresh picks up the new access
     * state.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        sms.refresh()
    }
    /**
     * Stores the grant result directly; onResume recomputes the same value later in case it
     * changed in system settings.
     */
    private val notificationRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsGranted = it
    }

    /**
     * Names the action waiting for credential confirmation. While it is non-null, authenticateRoot
     * and authenticateDevice refuse to start another request.
     */
    private var pendingRootAction: String? = null
    /**
     * A copy of the device command's JSON, used only when the pending action is "device".
     */
    private var pendingDeviceRootRequest: JSONObject? = null
    /**
     * Runs when the credential screen returns. Both pending fields are cleared before the result
     * is checked, so a cancelled or failed confirmation leaves nothing queued.
     */
    private val rootCredentialRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingRootAction
        val deviceRootRequest = pendingDeviceRootRequest
        pendingRootAction = null
        pendingDeviceRootRequest = null
        // A dismissed or failed confirmation, or a result with no pending action, runs nothing.
        if (result.resultCode != RESULT_OK || action == null) return@registerForActivityResult
        // The strings match the ones passed to authenticateRoot by the companion helpers and
        // authenticateDevice. Any other string runs nothing, because the when has no else branch.
        when (action) {
            "create" -> veilid.createIdentity()
            "share" -> veilid.share()
            "share_rich" -> veilid.shareRich()
            "device" -> deviceRootRequest?.let(veilid::deviceRootCommand)
        }
    }
    /**
     * Also writes the flag to preferences, so onCreate can restore veilidMode after the process
     * restarts. apply() writes asynchronously.
     */
    private fun veilidNavigation(open: Boolean) {
        veilidMode = open
        getSharedPreferences("veilid-navigation", MODE_PRIVATE).edit().putBoolean("open", open).apply()
    }

    /**
     * The MMS view model may not exist yet when an intent arrives early, hence the isInitialized
     * check before leaving an open MMS conversation.
     */
    private fun closeMessagePanels() {
        appSettingsOpen = false
        messageDraftsOpen = false
        if (::mms.isInitialized && mms.active) mms.back()
    }

    /**
     * Cancels a pending launcher shortcut open and forgets it, so a later cancel does not touch a
     * finished job.
     */
    private fun cancelLauncherEntry() {
        launcherEntryJob?.cancel()
        launcherEntryJob = null
    }

    /**
     * Clears both inbox flags and the Veilid flag, so activityContent falls through to the plain
     * DraftApp branch. SMS is taken out of the foreground first.
     */
    fun showDrafts() {
        closeMessagePanels()
        cancelLauncherEntry()
        veilidNavigation(false)
        sms.onForeground(false)
        smsMode = false
        navigation.setSmsInboxOpen(false)
        sampleMode = false
        navigation.setSampleInboxOpen(false)
    }

    /**
     * Caches the provider result, so later calls skip the provider lookup.
     */
    private fun sampleModel() = samples ?: ViewModelProvider(this)[SampleInboxModel::class.java].also { samples = it }

    private fun flushSamples() {
        samples?.flush()
    }

    /**
     * Flushes the draft model before leaving it. SampleInboxApp is only drawn when smsMode is
     * false, so that flag is cleared here as well.
     */
    internal fun showSampleInbox() {
        cancelLauncherEntry()
        veilidNavigation(false)
        model.flush()
        sms.onForeground(false)
        smsMode = false
        navigation.setSmsInboxOpen(false)
        sampleMode = true
        navigation.setSampleInboxOpen(true)
    }

    /**
     * Flushes pending draft and sample edits before switching. sms.onForeground(true) comes last,
     * after the navigation flags and the stored navigation state are updated.
     */
    internal fun showSms() {
        closeMessagePanels()
        cancelLauncherEntry()
        veilidNavigation(false)
        model.flush()
        flushSamples()
        smsMode = true
        navigation.setSmsInboxOpen(true)
        sms.onForeground(true)
    }

    /**
     * Clears the open contact, group and SMS selections before showSms, so the unified inbox
     * appears instead of the last open conversation.
     */
    internal fun showInbox() {
        veilid.back()
        veilidGroups.back()
        sms.back()
        showSms()
    }

    /**
     * Only sets veilidMode. smsMode keeps its value, so once veilidMode is cleared the screen
     * returns to the inbox that was showing before. Because veilidMode outranks the MMS and SMS
     * branches in activityContent, the private workspace is drawn.
     */
    internal fun showVeilid() {
        closeMessagePanels()
        cancelLauncherEntry()
        model.flush()
        flushSamples()
        sms.onForeground(false)
        veilidNavigation(true)
        veilid.refresh()
    }

    /**
     * Clears any selected contact or group first, so the private workspace opens on its contact
     * list.
     */
    internal fun privateContacts() {
        veilid.back()
        veilidGroups.back()
        showVeilid()
    }

    /**
     * Loads stored private replies on the IO dispatcher for the identity that was current at
     * launch.
     */
    internal fun refreshConversationReplies() {
        lifecycleScope.launch {
            try {
                // The identity read here acts as a generation stamp. If another identity is loaded
                // while the IO call runs, the stale list is dropped.
                val generation = veilid.state.identity
                val replies = withContext(Dispatchers.IO) { findPrivateReplies(this@MainActivity, generation) }
                // Only apply the result if the identity did not change meanwhile.
                if (veilid.state.identity == generation) draftReplies = replies
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation by the lifecycle scope still ends the coroutine,
                // instead of being swallowed by the catch below.
                throw cancellation
            } catch (e: Exception) {
                // A failed lookup keeps the current replies.
            }
        }
    }

    private fun openPrivateTarget(id: String) {
        // Look up the stored reply for the id, wait for Veilid, then run the normal
        // validated-open path, which also re-checks currentness.
        lifecycleScope.launch {
            try {
                // A missing stored reply becomes an exception, which ends in the unavailable
                // toast.
                val reply = withContext(Dispatchers.IO) { loadPrivateReply(this@MainActivity, id) }
                    ?: error("Unavailable target")
                // Waits at most 10 000 ms for Veilid before checking the target.
                withTimeout(10_000) { awaitVeilidReady(this@MainActivity) }
                // check throws IllegalStateException when the target no longer matches the loaded
                // identity or contact; that exception reaches the toast branch.
                check(reply.target.isCurrent(veilid.state))
                openInboxRoute(reply.target.route())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show()
            }
        }
    }

    internal fun openInboxRoute(route: InboxRoute) {
        // Carrier MMS drafts travel as addresses of the form "mms:<record id>". For example,
        // "mms:abc" opens record "abc" if mms.records holds it, and shows a toast otherwise. The
        // currentness check below is not applied to these drafts.
        if (route is InboxRoute.SmsDraft && route.address.startsWith("mms:")) {
            val id = route.address.removePrefix("mms:")
            if (mms.records.any { it.id == id }) { showSms(); mms.openRecord(id) }
            else Toast.makeText(this, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // A group is checked against the group view model: it takes a group it just created from
        // the native answer itself, while the contacts' state may still be an older one.
        if (!route.isCurrent(sms.state, if (route is InboxRoute.Group) veilidGroups.state else veilid.state)) {
            Toast.makeText(this, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show(); return
        }
        when (route) {
            is InboxRoute.Sms -> {
                // Looks for the newest message in the thread that went to more than one MMS
                // recipient. Its presence marks the thread as a group conversation.
                val thread = sms.state.threads.firstOrNull { it.id == route.thread }
                val group = thread?.messages?.lastOrNull { (it.mms?.recipients?.size ?: 0) > 1 }
                showSms()
                // A saved MMS draft wins first, under the group address if there is one. Example:
                // a thread whose newest group message has three recipients, with replySafe false
                // and no draft, opens read-only through viewThread.
                val draftAddress = group?.address ?: thread?.address
                val draft = mms.drafts.firstOrNull { it.address == draftAddress }
                if (draft != null) mms.openRecord(draft.id)
                else if (group != null && group.mms?.replySafe == true) {
                    // The thread!! cannot fail here, because group was found inside thread's
                    // messages. A reply-safe group opens a new MMS composer tied to the same
                    // thread id.
                    mms.open(checkNotNull(mmsGroupReplyAddress(thread!!)), threadId = route.thread)
                } else if (group != null) {
                    mms.viewThread(thread!!)
                } else {
                    sms.openThread(route.thread)
                }
            }
            is InboxRoute.SmsDraft -> {
                showSms()
                sms.openDraft(route.address)
            }
            is InboxRoute.Private -> {
                // Clears the group selection before choosing the contact, since a selected group
                // takes precedence over a contact in the private workspace.
                veilidGroups.back()
                veilid.contact(route.contact); showVeilid()
            }
            is InboxRoute.Group -> {
                // The mirror case: any open contact is cleared, so the group is what shows.
                veilid.back()
                veilidGroups.select(route.group); showVeilid()
            }
        }
        // For routes that are not carrier routes, this reloads stored private replies in the
        // background and resumes one that matches the route.
        if (!route.isCarrier()) lifecycleScope.launch {
            try {
                val stored = withContext(Dispatchers.IO) { fetchOwnPrivateReplies(this@MainActivity) }
                draftReplies = stored
                // The refresh showVeilid started keeps the view model busy; the reply waits for it.
                while (veilid.busy) delay(25)
                // Takes the first stored reply whose target maps to this exact route and still
                // matches the loaded Veilid state.
                stored.firstOrNull { it.target.route() == route && it.target.isCurrent(veilid.state) }
                    ?.let { resumePrivateReply(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {}
        }
    }

    /** Continue a stored private reply only after the target has been revalidated. */
    private fun resumePrivateReply(
        resumed: PrivateReply,
        replace: Boolean = false,
    ) {
        // Checked again here, because the state may have changed since the caller chose this
        // reply.
        if (!resumed.target.isCurrent(veilid.state)) return
        val group = resumed.target.group
        // For a contact, both the selected contact and that contact's identity must match the
        // stored target. For a group, only the selected group id must match.
        val selected = if (group == null) {
            veilid.selectedContact == resumed.target.contact &&
                veilid.currentContact?.identity == resumed.target.identity
        } else {
            veilidGroups.selectedGroup == group
        }
        // Nothing happens unless the matching conversation is open in the private workspace.
        if (!selected || !veilidMode) return
        if (group == null) {
            // The owning composer must be ready, idle and not in the middle of a send. Otherwise
            // the reply is left for later.
            if (!veilid.draftReady || veilid.busy || veilid.sendPending) return
        } else {
            if (!veilidGroups.draftReady || veilidGroups.busy || veilidGroups.sendPending) return
        }
        val current = if (group == null) veilid.messageText else veilidGroups.text
        // The stored text is restored directly when replacing is forced, the composer is empty, or
        // it already holds the same text. Otherwise the reply goes to the dialog so the user can
        // choose. Example: the composer holds "hi" and the stored reply is "hello", so
        // privateReply is set and no text is touched.
        if (replace || current.isEmpty() || current == resumed.text) {
            lifecycleScope.launch {
                // Fully qualified, so this calls the package-level function with the same name,
                // not this method.
                org.fenvirex.communicator.resumePrivateReply(group, this@MainActivity, resumed)
            }
        } else {
            privateReply = resumed
        }
    }

    /**
     * Pins a launcher shortcut for a conversation route. Any failed check, or a refused pin
     * request, ends in the launcher_unavailable toast.
     */
    internal fun pinConversation(route: InboxRoute) {
        lifecycleScope.launch {
            try {
                val shortcuts = LauncherShortcuts(this@MainActivity)
                check(shortcuts.pinSupported())
                // Captures the target from the SMS and Veilid state as they are now, before any
                // suspension point.
                val target = LauncherTarget.capture(
                    route,
                    sms.state,
                    veilid.state,
                )
                // Stores the captured target on the IO dispatcher and gets back the id that the
                // shortcut will carry.
                val id = withContext(Dispatchers.IO) {
                    createLauncherTargetId(
                        this@MainActivity,
                        target,
                    )
                }
                // The states can change during the IO call, so the captured target is checked
                // again before pinning.
                check(
                    target.isCurrent(
                        sms.state,
                        veilid.state,
                    ),
                )
                check(
                    shortcuts.requestPin(
                        shortcuts.conversationInfo(
                            id,
                            target,
                        ),
                    ),
                )
                // Shown only after requestPin returned true.
                Toast.makeText(
                    this@MainActivity,
                    R.string.launcher_follow_confirmation,
                    Toast.LENGTH_LONG,
                ).show()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.launcher_unavailable,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun openLauncherConversation(id: String) {
        // The job is stored so that any other navigation can cancel a shortcut still waiting to
        // open.
        launcherEntryJob = lifecycleScope.launch {
            try {
                val launcherTarget = withContext(Dispatchers.IO) {
                    loadLauncherTarget(
                        this@MainActivity,
                        id,
                    )
                } ?: error("Missing shortcut")
                // withTimeoutOrNull yields null after 10 000 ms, and null fails the == true
                // comparison, so a target that never becomes ready counts as unavailable.
                check(
                    withTimeoutOrNull(10_000) {
                        awaitLauncherTargetReady(
                            this@MainActivity,
                            launcherTarget,
                        )
                    } == true,
                )
                // Opens only over the bare SMS inbox. Any settings screen, composer, open thread,
                // outbox, reply-drafts view or private workspace, including one opened while this
                // was waiting, aborts the open.
                check(
                    !model.state.settingsOpen &&
                        !messagingSettingsOpen &&
                        !hardwareSettingsOpen &&
                        !launcherNewMessage &&
                        smsMode &&
                        !veilidMode &&
                        !sms.state.composing &&
                        sms.state.openThreadId == null &&
                        !sms.state.outboxOpen &&
                        !sms.state.replyDraftsOpen,
                )
                // A shortcut whose target no longer matches the current state is disabled.
                if (!launcherTarget.isCurrent(
                        sms.state,
                        veilid.state,
                    )
                ) {
                    // The shortcut is disabled on the launcher, and the error that follows leads
                    // to the unavailable toast.
                    LauncherShortcuts(this@MainActivity).disable(id)
                    error("Stale shortcut")
                }
                // Cleared before opening. openInboxRoute calls showSms, which cancels
                // launcherEntryJob, and would otherwise cancel this coroutine.
                launcherEntryJob = null
                openInboxRoute(launcherTarget.route)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.launcher_unavailable,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Setting privateReplies to a non-null list, even an empty one, shows the reply list dialog in
     * activityContent.
     */
    fun showPrivateReplies() {
        lifecycleScope.launch {
            try {
                val replies = withContext(Dispatchers.IO) { fetchOwnPrivateReplies(this@MainActivity) }
                privateReplies = replies
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * On success this closes the confirmation dialog and reloads the list. On failure discardReply
     * stays set, so the dialog stays open behind the toast.
     */
    private fun discardPrivateReply(reply: PrivateReply) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { discardPrivateReplyTask(reply) }
                discardReply = null
                showPrivateReplies()
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Starts credential confirmation for a Veilid identity action. Only one confirmation may be
     * pending at a time.
     */
    private fun authenticateRoot(action: String) {
        if (veilid.busy || pendingRootAction != null) return
        // Set before the coroutine starts, so a second tap is rejected at once by the guard above.
        pendingRootAction = action
        lifecycleScope.launch {
            try {
                // Runs authenticateRootTask on the IO dispatcher before the system credential
                // intent is built.
                withContext(Dispatchers.IO) { authenticateRootTask() }
                // createConfirmDeviceCredentialIntent returns null when the device has no secure
                // lock screen. That null, like a missing KeyguardManager, throws and reaches the
                // unavailable toast.
                val credential = getSystemService(KeyguardManager::class.java)
                    ?.createConfirmDeviceCredentialIntent(
                        getString(R.string.veilid_auth_title),
                        getString(R.string.veilid_auth_detail),
                    )
                    ?: throw IllegalStateException()
                // The action continues in rootCredentialRequest's callback once the credential
                // screen returns.
                rootCredentialRequest.launch(credential)
            } catch (_: Exception) {
                // Any failure clears both pending fields so that a later request can start.
                pendingRootAction = null
                pendingDeviceRootRequest = null
                Toast.makeText(
                    this@MainActivity,
                    R.string.veilid_auth_unavailable,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    fun authenticateDevice(request: JSONObject) {
        if (veilid.busy || pendingRootAction != null) return
        // Copied through a string round trip, so later edits to the caller's object do not change
        // the queued command. The guard runs first, so an in-flight request is never overwritten.
        pendingDeviceRootRequest = JSONObject(request.toString())
        authenticateRoot("device")
    }


    /**
     * Only drafts with the SMS_MMS transport are moved into the SMS composer; others are ignored.
     */
    fun reviewSms(draft: Draft) {
        if (draft.transport != DraftTransport.SMS_MMS) return
        model.flush()
        showSms()
        sms.prefill(draft.recipient, draft.body)
    }

    fun requestSmsRole() {
        // A null intent means the role cannot be requested on this device. The same toast covers a
        // launch that finds no activity to handle the intent.
        val intent = SmsAccess.requestRoleIntent(this) ?: run {
            Toast.makeText(this, R.string.platform_sms_role_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        try { roleRequest.launch(intent) } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.platform_sms_role_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    fun requestSmsPermissions() {
        // Permissions are only requested once the default SMS role is held.
        if (!SmsAccess.snapshot(this).roleHeld) return
        val permissions = SmsAccess.permissionsToRequest(this)
        // With nothing to request the launcher callback would never run, so the refresh is called
        // directly.
        if (permissions.isNotEmpty()) permissionRequest.launch(permissions) else sms.refresh()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on; older versions
     * ask for nothing here.
     */
    fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Closes the setup screen before telling the Veilid view model that setup is finished.
     */
    fun finishSetup() { setupOpen = false; veilid.finishSetup() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the window secure until the screen-privacy setting is applied in the content below.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The secure flag is added before super.onCreate, so the first frames are protected before
        // the privacy setting is read.
        super.onCreate(savedInstanceState)
        // The == true comparison maps a null bundle, meaning a fresh start, to false.
        hardwareSettingsOpen = savedInstanceState?.getBoolean("hardware_settings_open", false) == true
        launcherNewMessage = savedInstanceState?.getBoolean("launcher_new_message", false) == true
        // Only a well-formed UUID is accepted as a pending share id.
        pendingMmsShareId = savedInstanceState?.getString("pending_mms_share")
            ?.takeIf { id -> runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) }
        // Restores the consumed flag checked just below.
        mmsShareConsumed = savedInstanceState?.getBoolean("mms_share_consumed") == true
        explicitMessageEntry = savedInstanceState?.getBoolean("explicit_message_entry") == true
        // After recreation the activity still holds the share intent it had before; if that share
        // was already consumed, the intent is swapped so handleSmsIntent below ignores it.
        if (mmsShareConsumed && MmsExternal.handles(intent)) {
            // The share was already consumed; replace the original intent so it isn't handled again.
            setIntent(Intent(this, MainActivity::class.java))
        }
        enableEdgeToEdge()
        // All view models come from the activity's ViewModelProvider, so they survive
        // configuration changes and are reused here.
        model = ViewModelProvider(this)[DraftViewModel::class.java]
        // The sample model is only fetched eagerly on a restore; on a fresh start it is created
        // when first needed.
        if (savedInstanceState != null) samples = ViewModelProvider(this)[SampleInboxModel::class.java]
        navigation = DraftNavigation(this)
        sms = ViewModelProvider(this)[SmsViewModel::class.java]
        mms = ViewModelProvider(this)[MmsViewModel::class.java]
        phoneContacts = ViewModelProvider(this)[PhoneContactsViewModel::class.java]
        inboxOrganization = ViewModelProvider(this)[InboxOrganizationViewModel::class.java]
        inboxUnread = ViewModelProvider(this)[InboxUnreadViewModel::class.java]
        // Called before the two Veilid view models are fetched.
        NativeSecrets.initialize(applicationContext)
        veilid = ViewModelProvider(this)[VeilidViewModel::class.java]
        veilidGroups = ViewModelProvider(this)[VeilidGroupViewModel::class.java]
        // Restores the workspace choice that veilidNavigation stored.
        veilidMode = getSharedPreferences("veilid-navigation", MODE_PRIVATE).getBoolean("open", false)
        // Every start shows the SMS inbox, while the sample inbox flag comes from the stored
        // navigation state.
        smsMode = true
        refreshConversationReplies()
        sampleMode = navigation.sampleInboxOpen
        model.restoreNavigation(savedInstanceState)
        // Publishes launcher navigation off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { LauncherShortcuts(this@MainActivity).publishNavigation() }
        setContent {
            // Reports the activity as fully drawn once SMS loading and refreshing have finished
            // and Veilid is either ready or has a problem.
            ReportDrawnWhen { !sms.state.loading && !sms.state.refreshing && (veilid.ready || veilid.problem) }
            val darkTheme = when (model.state.theme) { AppTheme.SYSTEM -> isSystemInDarkTheme(); AppTheme.LIGHT -> false; AppTheme.DARK -> true }
            val screenPrivacy = model.state.screenPrivacy
            // Keyed on theme and privacy, so switching either one reapplies the bar styles and the
            // secure flag. onDispose is empty because the next run simply overwrites both.
            DisposableEffect(darkTheme, screenPrivacy) {
                val transparent = android.graphics.Color.TRANSPARENT
                enableEdgeToEdge(
                    statusBarStyle = if (darkTheme) SystemBarStyle.dark(transparent) else SystemBarStyle.light(transparent, transparent),
                    navigationBarStyle = if (darkTheme) SystemBarStyle.dark(transparent) else SystemBarStyle.light(transparent, transparent),
                )
                if (screenPrivacy) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                onDispose {}
            }
            // Only the listed color roles are overridden; all other roles keep the Material
            // defaults.
            val colorScheme = if (darkTheme) darkColorScheme(
                primary = Color(0xFFA8C7FA), onPrimary = Color(0xFF00315D), primaryContainer = Color(0xFF203C59), onPrimaryContainer = Color(0xFFD4E4FF),
                background = Color(0xFF111318), surface = Color(0xFF111318),
                surfaceVariant = Color(0xFF292D35), onSurfaceVariant = Color(0xFFC3C7CF),
            ) else lightColorScheme(
                primary = Color(0xFF165EB2), onPrimary = Color.White, primaryContainer = Color(0xFFD8E7FF), onPrimaryContainer = Color(0xFF153150),
                background = Color(0xFFFCFCFF), surface = Color(0xFFFCFCFF),
                surfaceVariant = Color(0xFFE8ECF2), onSurfaceVariant = Color(0xFF444B56),
            )
            MaterialTheme(colorScheme = colorScheme) {
                // No saveable state registry is provided to the content.
                CompositionLocalProvider(
                    LocalSaveableStateRegistry provides null,
                    LocalPhoneContacts provides phoneContacts,
                    LocalCarrierMms provides mms,
                ) {
                    activityContent()
                }
            }
        }
        // Handled after setContent, so the view models and the UI exist when the intent switches
        // screens.
        handleSmsIntent(intent)
        // A restored private workspace needs a refresh here, because showVeilid is not called on
        // start.
        if (veilidMode) veilid.refresh()
    }

    @Composable
    private fun activityContent() {
        // The setup prompt is checked again whenever readiness or setup changes.
        LaunchedEffect(veilid.ready, veilid.setupComplete) {
            setupPromptTask()
        }
        // Reply state of an earlier identity is not kept.
        LaunchedEffect(veilid.state.identity) {
            resetConversationStateTask()
        }
        // The route is null whenever a dialog or settings screen covers the private workspace.
        // Otherwise a selected group takes precedence over a selected contact.
        val veilidPrivateRoute = if (!veilidMode || appSettingsOpen || messagingSettingsOpen || hardwareSettingsOpen || setupOpen || privateReply != null || privateReplies != null || discardReply != null) null else {
            veilidGroups.currentGroup?.let { group ->
                InboxRoute.Group(veilid.state.identity, group.id)
            } ?: veilid.currentContact?.let { contact ->
                InboxRoute.Private(veilid.state.identity, contact.id, contact.identity)
            }
        }
        // Receives this route together with the SMS and Veilid state and the unread view model.
        ObserveLocalUnread(veilidPrivateRoute, sms.state, veilid.state, inboxUnread)
        // Reruns when the SMS message list or the open MMS record changes, and does nothing while
        // both are empty.
        LaunchedEffect(sms.state.messages, mms.current?.id) {
            if (sms.state.messages.isNotEmpty() || mms.current != null) {
                sms.refresh()
                refreshMmsHistory()
            }
        }
        // A pending share is consumed once accepted, or reported once it failed.
        LaunchedEffect(mms.acceptedShareId, mms.failedShareId) {
            // Keyed on both ids, so an accepted share and a failed share each trigger it once.
            handlePendingMmsShare()
        }

        // The thread is null unless an MMS conversation is actually on screen in the SMS inbox,
        // with no settings, setup or private workspace covering it.
        ObserveCarrierRead(
            thread = if (!smsMode || veilidMode || !mms.active || appSettingsOpen || messagingSettingsOpen || hardwareSettingsOpen || setupOpen || model.state.settingsOpen) null else mms.current?.thread,
            history = mms.history,
            refreshSms = sms::refresh,
            markRead = ReadDisplayedCarrierAction(sms)
        )
        // With the drafts ready and nothing selected, the private workspace gives way to the inbox.
        LaunchedEffect(
            veilid.ready,
            veilidMode,
            veilid.draftReady,
            veilidGroups.draftReady,
            veilid.selectedContact,
            veilidGroups.selectedGroup
        ) {
            showInboxWhenIdle()
        }

        // Screens get a notification prompt action only while the permission is missing, and null
        // otherwise.
        val notifications = if (!notificationsGranted) RequestNotificationsAction(this) else null

        // The first true branch wins. Example: with both hardware and messaging settings open,
        // hardware settings show, and closing them reveals messaging settings.
        when {
            hardwareSettingsOpen -> DeviceInputSettings(
                hardware = hardware,
                lifecycle = lifecycle
            ) {
                // Closing only clears this flag, so whatever screen lies beneath reappears.
                hardwareSettingsOpen = false
            }
            // Positional arguments: close, open app settings, open setup, open hardware settings,
            // device authentication, notification prompt, and the device-link flag. The trailing
            // lambda clears that flag.
            messagingSettingsOpen -> VeilidAccountSettings(
                veilid,
                { messagingSettingsOpen = false },
                { appSettingsOpen = true },
                { setupOpen = true },
                { hardwareSettingsOpen = true },
                AuthenticateDeviceCallback(this),
                notifications,
                deviceLinkSetup,
                onShare = { authenticateShare(this) },
                onShareRich = { authenticateShareRich(this) },
            ) {
                deviceLinkSetup = false
            }
            // onCreate dismisses the shared card before asking for credentials; leaving setup
            // finishes the activity.
            setupOpen -> VeilidAccountSetup(
                model = veilid,
                onCreate = {
                    veilid.dismissCard()
                    authenticateCreate(this)
                },
                onOpenIdentity = FinishSetupCallback(this),
                onNotifications = notifications,
                onExit = { finish() },
                onLinkExisting = { openDeviceLinkSetup(this) },
            )
            // The draft app's own settings screen, drawn when the draft model reports settings
            // open.
            model.state.settingsOpen -> DraftApp(
                model = model,
                onLanguageSettings = { openLanguageSettings(this) },
                onMessagingSettings = { messagingSettingsOpen = true }
            )
            // The positional callbacks close this screen, open messaging, draft and hardware
            // settings, open the outbox, and request the SMS role and permissions. The last
            // argument is the current SMS access state.
            appSettingsOpen -> MessagingSettings(
                { appSettingsOpen = false },
                { messagingSettingsOpen = true },
                OpenSettingsAction(model),
                { hardwareSettingsOpen = true },
                { openSmsOutbox(this) },
                RequestSmsRoleCallback(this),
                RequestSmsPermissionsCallback(this),
                sms.state.access
            )
            // The all-drafts page; opening a draft from it closes it (closeMessagePanels).
            messageDraftsOpen -> MessageDrafts(
                model, sms, veilid, veilidGroups, draftReplies,
                onBack = { messageDraftsOpen = false },
                onOpen = ::openInboxRoute,
                onLegacy = { legacyMessageDraft = true; showDrafts(); model.openDraft(it) },
                onSms = { showSms(); sms.openDraft(it) },
                onSmsReply = { showSms(); sms.openReplyDraft(it) },
                onReply = ::pickPrivateReply,
                onDiscardReply = ::askDiscardReply,
            )
            // Checked before the MMS and SMS branches, so the private workspace covers an open
            // carrier conversation.
            veilidMode -> MessageTransportTheme(false) {
                // On back the open group and contact are cleared by VeilidApp; the inbox button
                // leaves the private workspace.
                veilidSection(this)
            }
            // Leaving the conversation refreshes SMS, so the inbox shows what was sent.
            mms.active -> MmsConversation(mms) { mms.back(); sms.refresh() }
            smsMode -> MessageTransportTheme(carrier = true) {
                smsSection(this)
            }
            sampleMode -> SampleInboxApp(
                sampleModel(),
                onStartDraft = ShowDraftsCallback(this)
            )
            else -> {
                // Active only while no draft is being edited, and moves the task to the background
                // instead of finishing the activity.
                BackHandler(model.state.editor == null) { moveTaskToBack(true) }
                DraftApp(
                    model = model,
                    onLanguageSettings = { openLanguageSettings(this) },
                    onInbox = ShowInboxAction(this),
                    onSmsReview = ReviewSmsAction(this),
                    onMessagingSettings = { messagingSettingsOpen = true },
                    onEditorBack = if (legacyMessageDraft) ::leaveDraft else null
                )
            }
        }
        // These dialogs are drawn after the when, so they appear over whichever screen was chosen.
        VeilidSharedCardDialog(veilid)
        PrivateReplyDialogs(
            replies = privateReplies,
            selected = privateReply,
            state = veilid.state,
            composerReady = if (privateReply?.target?.group != null) {
                veilidGroups.draftReady && !veilidGroups.busy && !veilidGroups.sendPending
            } else {
                veilid.draftReady && !veilid.busy && !veilid.sendPending
            },
            dismiss = { privateReply = null; privateReplies = null },
            select = { privateReplies = null; privateReply = it },
            send = ::resumeReplacingReply,
            back = { privateReply = null },
            discard = { discardReply = it }
        )
        // Shown whenever a reply is marked for discard.
        discardReply?.let { reply -> DiscardReplyDialog(reply) }
    }

    /**
     * Static helpers that receive the activity explicitly. Composables among them key remember on
     * the activity, so callbacks stay stable across recompositions of the same activity.
     */
    companion object {
        // Opens the per-app language settings; devices without that screen follow the system language.
        private fun openLanguageSettings(activity: MainActivity) {
            try {
                activity.startActivity(
                    Intent(
                        "android.settings.APP_LOCALE_SETTINGS",
                        Uri.parse("package:" + activity.packageName)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.language_follows_device, Toast.LENGTH_LONG).show()
            }
        }

        @Composable
        private fun veilidSection(activity: MainActivity) {
            val viewModel = activity.veilid
            val groupViewModel = activity.veilidGroups
            // Remembered per activity, so VeilidApp gets the same callback objects on each
            // recomposition.
            val showInbox = remember(activity) {
                ShowInboxAction(activity)
            }
            val openAppSettings = remember(activity) {
                { activity.appSettingsOpen = true }
            }
            VeilidApp(viewModel, groupViewModel, showInbox, openAppSettings, true)
        }

        private fun openSmsOutbox(activity: MainActivity) {
            // Switches to the SMS inbox first, so the outbox opens on top of it.
            activity.showSms()
            activity.sms.outbox()
        }

        private fun closeMessagingSettings(activity: MainActivity) {
            activity.messagingSettingsOpen = false
        }

        private fun openDeviceLinkSetup(activity: MainActivity) {
            // Set before messaging settings open, so VeilidAccountSettings starts in device-link
            // mode; its close lambda clears the flag.
            activity.deviceLinkSetup = true
            activity.messagingSettingsOpen = true
        }

        private fun closeDeviceLinkSetup(activity: MainActivity) {
            activity.deviceLinkSetup = false
        }

        private fun authenticateCreate(activity: MainActivity) {
            // Each of these wrappers passes an action string that rootCredentialRequest matches
            // once the credential check returns.
            activity.authenticateRoot("create")
        }

        private fun authenticateShare(activity: MainActivity) {
            activity.authenticateRoot("share")
        }

        private fun authenticateShareRich(activity: MainActivity) {
            activity.authenticateRoot("share_rich")
        }

        private fun authenticateCreateAgain(activity: MainActivity) {
            activity.authenticateRoot("create")
        }

        private fun openMessagingSettings(activity: MainActivity) {
            activity.messagingSettingsOpen = true
        }

        private fun openMessagingSettingsFromApp(activity: MainActivity) {
            activity.messagingSettingsOpen = true
        }

        private fun openHardwareSettings(activity: MainActivity) {
            activity.hardwareSettingsOpen = true
        }

        private fun closeHardwareSettings(activity: MainActivity) {
            activity.hardwareSettingsOpen = false
        }

        private fun openMessagingSettingsFromPicker(activity: MainActivity) {
            activity.messagingSettingsOpen = true
        }

        private fun openAppSettings(activity: MainActivity) {
            activity.appSettingsOpen = true
        }

        private fun closeAppSettings(activity: MainActivity) {
            activity.appSettingsOpen = false
        }

        private fun goBackToInbox(activity: MainActivity) {
            activity.mms.back()
            activity.showInbox()
        }

        /**
         * Builds remembered callbacks for the SMS app and passes two content slots: the unified
         * inbox and the recipient picker.
         */
        @Composable
        private fun smsSection(activity: MainActivity) {
            val sms = activity.sms
            val outbox = remember(activity) {
                { openSmsOutbox(activity) }
            }
            val inbox = remember(activity) {
                ShowInboxAction(activity)
            }
            val conversation = remember(activity) {
                // A bound reference to the SMS view model's compose method.
                activity.sms::compose
            }
            val defaultApp = remember(activity) {
                RequestSmsRoleCallback(activity)
            }
            val permissions = remember(activity) {
                RequestSmsPermissionsCallback(activity)
            }
            val veilidApp = remember(activity) {
                ShowVeilidCallback(activity)
            }
            val openSettings = remember(activity) {
                { openAppSettings(activity) }
            }
            SmsApp(
                sms,
                outbox,
                inbox,
                openSettings,
                conversation,
                defaultApp,
                permissions,
                veilidApp,
                { with(activity) { smsAppContent() } },
                { smsAppRecipients(activity, this) }
            )
        }

        @Composable
        private fun smsAppRecipients(activity: MainActivity, scope: ColumnScope) {
            val sms = activity.sms
            val veilid = activity.veilid
            val veilidGroups = activity.veilidGroups
            // Leaving the picker ends a launcher "new message" entry and, unless a recipient was
            // chosen (its composer shows then), returns to the inbox; a chosen route opens
            // through the activity's validated path.
            val leavePicker = remember(activity) {
                { activity.launcherNewMessage = false; if (!activity.sms.state.recipientChosen) activity.sms.back() }
            }
            val openRoute = remember(activity) {
                // Routes picked in the recipient picker reach openInboxRoute through this
                // callback.
                OpenInboxRouteCallback(activity)
            }
            val openRichSettings = remember(activity) {
                { openMessagingSettingsFromPicker(activity) }
            }
            scope.MessageRecipientPicker(
                sms,
                veilid,
                veilidGroups,
                leavePicker,
                openRoute,
                openRichSettings
            )
        }
    }

    @Composable
    fun ColumnScope.smsAppContent() {
        // Hands the unified inbox the two view models, their callbacks, the launcher new-message
        // flag with a lambda that clears it, and the current list of stored private reply drafts.
        UnifiedInboxScreen(
            this,
            sms,
            veilid,
            OpenInboxRouteAction(this@MainActivity),
            sms::compose,
            { appSettingsOpen = true },
            { messagingSettingsOpen = true },
            PrivateContactsAction(this@MainActivity)::invoke,
            ShowPrivateRepliesAction(this@MainActivity),
            ShowVeilidCallback(this@MainActivity),
            { setupOpen = true },
            RequestSmsRoleAction(this@MainActivity),
            { hardwareSettingsOpen = true },
            launcherNewMessage,
            { launcherNewMessage = false },
            ::pickPrivateReply,
            veilidGroups,
            inboxOrganization,
            inboxUnread,
            draftReplies,
            PinConversationCallback(this@MainActivity),
            ShowSampleInboxCallback(this@MainActivity),
            { messageDraftsOpen = true },
        )
    }

    private fun closeDraftScreen() { showInbox() }

    private fun openMessagingSettings() { messagingSettingsOpen = true }

    // Drops the draft and goes back to the inbox.
    private fun leaveDraft() {
        // Clears the legacy flag so the next DraftApp editor falls back to its default back
        // handling.
        model.back()
        legacyMessageDraft = false
        showInbox()
    }

    private fun closePrivateReplies() { privateReplies = null }

    /**
     * Closing the list and selecting the reply together swaps the list dialog for the single-reply
     * dialog.
     */
    private fun pickPrivateReply(reply: PrivateReply) {
        privateReplies = null
        privateReply = reply
    }

    private fun askDiscardReply(reply: PrivateReply) { discardReply = reply }

    private fun closePrivateReply() { privateReply = null }

    /**
     * Passes replace = true, so the stored text overrides whatever the composer holds.
     */
    private fun resumeReplacingReply(reply: PrivateReply) { resumePrivateReply(reply, true) }

    // Asks before a private reply draft is thrown away.
    @Composable
    private fun DiscardReplyDialog(reply: PrivateReply) {
        // Confirming does not clear discardReply directly; discardPrivateReply clears it only
        // after the discard succeeds.
        AlertDialog(
            onDismissRequest = { discardReply = null },
            confirmButton = {
                TextButton(onClick = { discardPrivateReply(reply) }) {
                    Text(getString(R.string.m8_discard_reply))
                }
            },
            dismissButton = {
                TextButton(onClick = { discardReply = null }) {
                    Text(getString(android.R.string.cancel))
                }
            },
            title = { Text(getString(R.string.m8_discard_reply)) },
            text = { Text(getString(R.string.m8_discard_detail)) },
        )
    }

    @Composable
    private fun RowScope.CancelText() { Text(getString(R.string.cancel)) }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent starts fresh share tracking, so a new share gets a new id and is not taken
        // as consumed.
        mmsShareConsumed = false
        pendingMmsShareId = null
        setIntent(intent)
        handleSmsIntent(intent)
    }

    private fun handleSmsIntent(intent: Intent?) {
        if (intent == null) return
        // Any incoming intent cancels a shortcut that is still waiting to open.
        launcherEntryJob?.cancel()
        launcherEntryJob = null
        // View intents and links with the fenvirex scheme are launcher entries: every panel and
        // dialog is closed, and the inbox is shown before the entry is applied.
        if (
            intent.action == Intent.ACTION_VIEW ||
            intent.data?.scheme.equals("fenvirex", ignoreCase = true)
        ) {
            explicitMessageEntry = true
            closeMessagePanels()
            messagingSettingsOpen = false
            hardwareSettingsOpen = false
            setupOpen = false
            model.closeSettings()
            privateReply = null
            privateReplies = null
            discardReply = null
            refreshConversationReplies()
            launcherNewMessage = false
            showInbox()
            // A null parse result means an unrecognised link, reported by a toast. An inbox entry
            // leaves the inbox already shown.
            when (val entry = LauncherLinks.parse(intent)) {
                null -> Toast.makeText(this, R.string.launcher_unavailable, Toast.LENGTH_LONG).show()
                LauncherEntry.NewMessage -> launcherNewMessage = true
                LauncherEntry.Inbox -> Unit
                is LauncherEntry.Conversation -> openLauncherConversation(entry.id)
            }
            // The handled intent is replaced, so recreation does not apply the link again.
            setIntent(Intent(this, MainActivity::class.java))
            return
        }
        if (MmsExternal.handles(intent)) {
            try {
                // Parse errors land in the catch branches below.
                val request = MmsExternal.parse(intent)
                // Reuses the id kept in pendingMmsShareId, including one restored from saved
                // state, and creates a new random id only when none is pending.
                val id = pendingMmsShareId ?: UUID.randomUUID().toString().also {
                    pendingMmsShareId = it
                }
                explicitMessageEntry = true
                launcherNewMessage = false
                // SMS and private drafts are flushed before the screen switches to the imported
                // share.
                sms.flush()
                veilid.flushDrafts()
                veilidGroups.flushDrafts()
                closeMessagePanels()
                messagingSettingsOpen = false
                hardwareSettingsOpen = false
                setupOpen = false
                model.closeSettings()
                showSms()
                // When the import is refused, only a busy toast is shown. This branch neither
                // marks the share consumed nor replaces the intent.
                val accepted = mms.importExternal(request, id)
                if (!accepted) {
                    Toast.makeText(this, R.string.mms_share_busy, Toast.LENGTH_LONG).show()
                }
            } catch (error: MmsShareException) {
                Toast.makeText(this, error.reason, Toast.LENGTH_LONG).show()
                mmsShareConsumed = true
                pendingMmsShareId = null
                setIntent(Intent(this, MainActivity::class.java))
            } catch (_: Exception) {
                Toast.makeText(this, R.string.mms_share_invalid, Toast.LENGTH_LONG).show()
                mmsShareConsumed = true
                pendingMmsShareId = null
                setIntent(Intent(this, MainActivity::class.java))
            }
            return
        }
        // Any other intent ends share tracking.
        pendingMmsShareId = null
        val prefill = SmsIntents.prefill(intent)
        // Counts as explicit when the intent carries a prefill or has one of the app's own open
        // actions; such intents close every panel and settings screen.
        val isExplicitMessageIntent = prefill != null || intent.action in setOf(
            "org.fenvirex.communicator.OPEN_VEILID",
            "org.fenvirex.communicator.OPEN_SMS",
            "org.fenvirex.communicator.OPEN_INBOX",
            "org.fenvirex.communicator.OPEN_SMS_REVIEW",
            "org.fenvirex.communicator.OPEN_PRIVATE_TARGET",
            "org.fenvirex.communicator.OPEN_MMS",
        )
        if (isExplicitMessageIntent) {
            explicitMessageEntry = true
            launcherNewMessage = false
            closeMessagePanels()
            messagingSettingsOpen = false
            hardwareSettingsOpen = false
            setupOpen = false
            model.closeSettings()
        }
        // Only fills the composer with the recipient and body.
        prefill?.let { (recipient, body) ->
            showSms()
            // Prefill only; nothing is sent here.
            sms.prefill(recipient, body)
        }
        when (intent.action) {
            "org.fenvirex.communicator.OPEN_SMS" -> {
                showSms()
                // Without an open_id extra the method returns here, before the intent is replaced
                // at the end.
                val threadId = intent.getStringExtra("open_id")
                    ?: return
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // Resolves the thread id on the IO dispatcher. A null result opens
                            // nothing, while an exception shows the review toast.
                            openSmsThreadIdTask(threadId)
                        }?.let(sms::openThread)
                    } catch (_: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.platform_sms_review_unavailable,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
            "org.fenvirex.communicator.OPEN_SMS_REVIEW" -> {
                showSms()
                val draftId = intent.getStringExtra("review_id")
                    ?: return
                lifecycleScope.launch {
                    try {
                        // A null draft leaves the composer unchanged.
                        withContext(Dispatchers.IO) { reviewSmsDraftTask(draftId) }?.let { draft ->
                            sms.prefill(draft.recipient, draft.body)
                        }
                    } catch (_: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.platform_sms_review_unavailable,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
            "org.fenvirex.communicator.OPEN_INBOX" -> showInbox()
            "org.fenvirex.communicator.OPEN_VEILID" -> showVeilid()
            "org.fenvirex.communicator.OPEN_PRIVATE_TARGET" -> {
                // A notification intent without a target id is ignored.
                val targetId = PrivateMessageNotifications.targetId(intent)
                if (targetId != null) {
                    openPrivateTarget(targetId)
                }
            }
            "org.fenvirex.communicator.OPEN_MMS" -> {
                val threadId = intent.getStringExtra("open_id") ?: return
                val link = intent.data ?: return
                if (link.scheme != "fenvirex-mms-open" || link.authority != "thread" || link.lastPathSegment != threadId) {
                    return
                }
                lifecycleScope.launch {
                    try {
                        // A thread that cannot be loaded shows the unavailable toast and stays on
                        // the current screen.
                        val thread = withContext(Dispatchers.IO) { openSmsThreadTask(threadId) }
                        if (thread == null) {
                            Toast.makeText(
                                this@MainActivity,
                                R.string.m8_target_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                            return@launch
                        }
                        showSms()
                        // The newest MMS message decides between replying and read-only viewing,
                        // as in openInboxRoute.
                        val newestMms = thread.messages.lastOrNull { it.mms != null }
                        if (newestMms != null && newestMms.mms?.replySafe == true) {
                            // Falls back to that message's own address when no group reply address
                            // is available.
                            val replyAddress = mmsGroupReplyAddress(thread) ?: newestMms.address
                            mms.open(replyAddress, threadId = thread.id)
                        } else {
                            mms.viewThread(thread)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.m8_target_unavailable,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
        // Consume the launch intent.
        setIntent(Intent(this, MainActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, since the user may change the permission in system settings
        // while the app is in the background.
        notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        // The view models may not be created yet when the activity resumes early.
        if (::sms.isInitialized) {
            // SMS counts as in the foreground only while the SMS inbox is the visible workspace
            // and draft settings are closed.
            sms.onForeground(smsMode && !veilidMode && !model.state.settingsOpen)
        }
        if (::veilid.isInitialized) {
            veilid.onAppForeground()
        }
        if (::phoneContacts.isInitialized) {
            phoneContacts.onForeground(true)
        }
        if (::mms.isInitialized) {
            mms.reload()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The draft model's navigation is saved first, then the activity's own flags, which
        // onCreate reads back under the same keys.
        model.saveNavigation(outState)
        outState.putBoolean("hardware_settings_open", hardwareSettingsOpen)
        outState.putBoolean("launcher_new_message", launcherNewMessage)
        // Written only when a share is pending; onCreate treats a missing key as no share.
        pendingMmsShareId?.let { outState.putString("pending_mms_share", it) }
        outState.putBoolean("mms_share_consumed", mmsShareConsumed)
        outState.putBoolean("explicit_message_entry", explicitMessageEntry)
    }

    override fun onStop() {
        // Takes contacts and Veilid out of the foreground, then flushes every model's drafts
        // before super.onStop. The view models are used without checks, since onCreate always
        // assigns them before a stop.
        phoneContacts.onForeground(false)
        veilid.onAppBackground()
        model.flush()
        flushSamples()
        sms.onForeground(false)
        veilid.flushDrafts()
        veilidGroups.flushDrafts()
        mms.flush()
        super.onStop()
    }
}
