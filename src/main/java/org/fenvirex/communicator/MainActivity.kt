package org.fenvirex.communicator

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.fenvirex.hardware.api.AndroidHardware
import org.fenvirex.hardware.clicks.ClicksCompatibility

class MainActivity : ComponentActivity() {
    /**
     * Lazy because applicationContext is not available while the activity is being constructed.
     */
    private val hardware by lazy { ClicksCompatibility(AndroidHardware(applicationContext)) }
    private lateinit var model: DraftViewModel
    private lateinit var sms: SmsViewModel
    private lateinit var phoneContacts: PhoneContactsViewModel
    private lateinit var mms: MmsViewModel
    private lateinit var inboxUnread: InboxUnreadViewModel
    private lateinit var inboxOrganization: InboxOrganizationViewModel
    private lateinit var veilid: VeilidViewModel
    private lateinit var veilidGroups: VeilidGroupViewModel
    private lateinit var navigation: DraftNavigation
    private var samples: SampleInboxModel? = null
    private var launcherEntryJob: Job? = null
    private var smsMode by mutableStateOf(true)
    private var sampleMode by mutableStateOf(true)
    private var messagingSettingsOpen by mutableStateOf(false)
    private var hardwareSettingsOpen by mutableStateOf(false)
    private var deviceLinkSetup by mutableStateOf(false)
    private var setupOpen by mutableStateOf(false)
    private var launcherNewMessage by mutableStateOf(false)
    private var appSettingsOpen by mutableStateOf(false)
    private var legacyMessageDraft = false
    private var pendingMmsShareId by mutableStateOf<String?>(null)
    private var mmsShareConsumed = false
    private var notificationsGranted by mutableStateOf(true)
    private var veilidMode by mutableStateOf(false)
    private var privateReply by mutableStateOf<PrivateReply?>(null)
    private var privateReplies by mutableStateOf<List<PrivateReply>?>(null)
    private var discardReply by mutableStateOf<PrivateReply?>(null)
    private var draftReplies by mutableStateOf<List<PrivateReply>>(emptyList())
    private var explicitMessageEntry = false
    /**
     * SMS state is refreshed whatever the result, since the role may have changed either way.
     */
    private val roleRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        sms.refresh()
    }
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        sms.refresh()
    }
    private val notificationRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsGranted = it
    }

    private var pendingRootAction: String? = null
    private var pendingDeviceRootRequest: JSONObject? = null
    /**
     * The pending action and device request are read and cleared before the result is checked, so
     * a cancelled or failed confirmation never leaves a stale action for the next launch.
     */
    private val rootCredentialRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingRootAction
        val deviceRootRequest = pendingDeviceRootRequest
        pendingRootAction = null
        pendingDeviceRootRequest = null
        // A device command runs only if a request object was stored with the action; otherwise
        // nothing happens.
        if (result.resultCode != RESULT_OK || action == null) return@registerForActivityResult
        when (action) {
            "create" -> veilid.createIdentity()
            "share" -> veilid.share()
            "share_rich" -> veilid.shareRich()
            "device" -> deviceRootRequest?.let(veilid::deviceRootCommand)
        }
    }
    private fun veilidNavigation(open: Boolean) {
        veilidMode = open
        // The open state is persisted so Veilid mode can be restored later; apply writes
        // asynchronously.
        getSharedPreferences("veilid-navigation", MODE_PRIVATE).edit().putBoolean("open", open).apply()
    }

    private fun closeMessagePanels() {
        appSettingsOpen = false
        // The MMS model may not be set up yet when panels are closed, so the initialized check
        // guards the access.
        if (::mms.isInitialized && mms.active) mms.back()
    }

    private fun cancelLauncherEntry() {
        // Clearing the reference makes repeated calls harmless.
        launcherEntryJob?.cancel()
        launcherEntryJob = null
    }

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
     * Created on first use and cached; flushSamples does nothing until it exists, so flushing
     * never creates the model.
     */
    private fun sampleModel() = samples ?: ViewModelProvider(this)[SampleInboxModel::class.java].also { samples = it }

    private fun flushSamples() {
        samples?.flush()
    }

    private fun showSampleInbox() {
        cancelLauncherEntry()
        veilidNavigation(false)
        model.flush()
        sms.onForeground(false)
        smsMode = false
        navigation.setSmsInboxOpen(false)
        sampleMode = true
        navigation.setSampleInboxOpen(true)
    }

    private fun showSms() {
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
     * Detail screens are backed out first so the inbox opens at its top level.
     */
    private fun showInbox() {
        veilid.back()
        veilidGroups.back()
        sms.back()
        showSms()
    }

    private fun showVeilid() {
        closeMessagePanels()
        cancelLauncherEntry()
        model.flush()
        flushSamples()
        sms.onForeground(false)
        veilidNavigation(true)
        veilid.refresh()
    }

    private fun privateContacts() {
        veilid.back()
        veilidGroups.back()
        showVeilid()
    }

    private fun refreshConversationReplies() {
        lifecycleScope.launch {
            try {
                // The identity is captured before the lookup so a result computed for an older
                // identity is dropped.
                val generation = veilid.state.identity
                val replies = withContext(Dispatchers.IO) { findReplies(this@MainActivity, generation) }
                // Only apply the result if the identity did not change meanwhile.
                if (veilid.state.identity == generation) draftReplies = replies
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the generic Exception catch below cannot swallow it
                // and keep a cancelled coroutine running.
                throw cancellation
            } catch (e: Exception) {
                // A failed lookup keeps the current replies.
            }
        }
    }

}
