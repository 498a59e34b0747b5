package org.fenvirex.communicator

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import org.fenvirex.hardware.api.CommunicatorHardware

// The composable body that builds the main screen: it runs the launched effects, picks the
// inbox route, chooses which settings, setup, messaging or sample screen to show, and shows
// the private reply and discard dialogs.
// Members of the class used here and declared elsewhere in the class include:
//   val veilidMode: Boolean
//   var appSettingsOpen: Boolean
//   var messagingSettingsOpen: Boolean
//   var hardwareSettingsOpen: Boolean
//   var setupOpen: Boolean
//   var privateReply: PrivateReply?
//   var privateReplies: List<PrivateReply>?
//   var discardReply: PrivateReply?
//   val sampleMode: Boolean
//   val smsMode: Boolean
//   var deviceLinkSetup: Boolean
//   val hardware: Any?
//   val notificationsGranted: Boolean
//   fun sampleModel(): SampleInboxModel
class MainActivity : ComponentActivity() {
    private lateinit var model: DraftViewModel
    private lateinit var inboxUnread: InboxUnreadViewModel
    internal lateinit var sms: SmsViewModel
    internal lateinit var mms: MmsViewModel
    internal lateinit var veilid: VeilidViewModel
    internal lateinit var veilidGroups: VeilidGroupViewModel
    private var legacyMessageDraft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get a
            // null callback.
            val updateDevelopment = if (Build.VERSION.SDK_INT >= 33) {
                {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else null
            // Push publishing and the first sync wait until the account is both ready and set up.
            // The effect reruns whenever either flag changes.
            LaunchedEffect(veilid.ready, veilid.setupComplete) {
                if (veilid.ready && veilid.setupComplete) {
                    veilid.publishPush()
                    veilid.syncOnOpen()
                    veilidGroups.syncOnOpen()
                }
            }
            // A null identity clears group state, so groups from an earlier identity are not kept.
            LaunchedEffect(veilid.state.identity) {
                veilid.identity?.let { identity ->
                    veilidGroups.setIdentity(identity)
                } ?: veilidGroups.clear()
            }
            // The route is null whenever veilidMode is off or any settings screen, setup or
            // private reply dialog is open, so unread tracking pauses for a covered conversation.
            // An open group takes priority over an open contact.
            val veilidPrivateRoute = if (!veilidMode || appSettingsOpen || messagingSettingsOpen || hardwareSettingsOpen || setupOpen || privateReply != null || privateReplies != null || discardReply != null) null else {
                veilidGroups.currentGroup?.let { group ->
                    InboxRoute.Group(veilid.state.identity, group.id)
                } ?: veilid.currentContact?.let { contact ->
                    InboxRoute.Private(veilid.state.identity, contact.id, contact.identity)
                }
            }
            ObserveLocalUnread(veilidPrivateRoute, sms.state, veilid.state, inboxUnread)
            // Refreshes only when messages are loaded or an MMS conversation is open, and reruns
            // when the list or the open conversation changes.
            LaunchedEffect(sms.state.messages, mms.current?.id) {
                if (sms.state.messages.isNotEmpty() || mms.current != null) {
                    sms.refresh()
                    mms.refreshCurrent()
                }
            }
            // The intent is replaced with a copy only when its group id matches a non-null
            // accepted or failed share id.
            LaunchedEffect(mms.acceptedShareId, mms.failedShareId) {
                intent?.let { latest ->
                    val shares = listOfNotNull(mms.acceptedShareId, mms.failedShareId)
                    if (latest.veilidGroupId() in shares) {
                        setIntent(latest.clone() as Intent)
                    }
                }
            }

            // A thread is passed only while a carrier MMS conversation is on screen in SMS mode
            // with no overlay open. Otherwise it is null, so nothing is marked read behind another
            // screen.
            ObserveCarrierRead(
                thread = if (!smsMode || veilidMode || !mms.active || appSettingsOpen || messagingSettingsOpen || hardwareSettingsOpen || setupOpen || model.state.settingsOpen || sampleMode) null else mms.current?.thread,
                historyChanged = mms.history,
                refreshSms = sms::refresh,
                markRead = sms::markConversationRead
            )
            // A contact draft wins over a group draft. The group draft is used only once its own
            // draftReady is true, and nothing loads until veilid is ready and veilidMode is on.
            LaunchedEffect(
                veilid.ready,
                veilidMode,
                veilid.draftReady,
                veilidGroups.draftReady,
                veilid.selectedContact,
                veilidGroups.selectedGroup
            ) {
                if (veilid.ready && veilidMode) {
                    veilid.selectedContact?.let { contact -> model.selectContact(contact) }
                    veilidGroups.selectedGroup?.let { group -> model.selectGroup(group.id) }
                    (if (veilid.draftReady) veilid.latestDraft
                    else veilidGroups.latestDraft.takeIf { veilidGroups.draftReady })?.let(model::loadVeilidDraft)
                }
            }

            // Passed as null once notifications are granted.
            val notifications = if (!notificationsGranted) ::requestNotifications else null

            // Branch order sets precedence: hardware settings cover messaging settings, which
            // cover setup, then draft settings, then app settings, then the transport modes.
            // Closing one screen reveals the next flag that is still true.
            when {
                hardwareSettingsOpen -> DeviceInputSettings(
                    hardware = hardware as CommunicatorHardware,
                    lifecycle = lifecycle
                ) {
                    hardwareSettingsOpen = false
                }
                messagingSettingsOpen -> VeilidAccountSettings(
                    veilid,
                    { messagingSettingsOpen = false },
                    { appSettingsOpen = true },
                    { setupOpen = true },
                    { hardwareSettingsOpen = true },
                    ::requestDeviceLink,
                    notifications,
                    deviceLinkSetup
                ) {
                    deviceLinkSetup = false
                }
                // The shared card is cleared before a new account is created.
                setupOpen -> VeilidAccountSetup(
                    state = veilid,
                    onCreate = {
                        openSharedCard(null)
                        veilid.create()
                    },
                    onOpenIdentity = ::openIdentity,
                    onUpdateDevelopment = notifications,
                    onExit = { finish() }
                )
                model.state.settingsOpen -> DraftApp(
                    model = model,
                    onUpdate = updateDevelopment,
                    onOpenDeviceInput = { hardwareSettingsOpen = true }
                )
                appSettingsOpen -> MessagingSettings(
                    { appSettingsOpen = false },
                    { messagingSettingsOpen = true },
                    model::openSettings,
                    { hardwareSettingsOpen = true },
                    { setupOpen = true },
                    ::requestInbox,
                    ::openAccountSettings,
                    sms.state.access
                )
                veilidMode -> MessageTransportTheme(false) {
                    // On back, the intent is replaced with a bare one so openDestination no longer
                    // returns the earlier destination, then the open group and contact are
                    // cleared.
                    InboxApp(
                        state = sms.state,
                        unread = inboxUnread.state,
                        openDestination = intent.openDestination(),
                        onReadIncoming = sms::refresh,
                        onSend = sms::send,
                        onRetry = sms::retry,
                        onDelete = sms::deleteMessages,
                        onAllowSms = sms::requestAccess,
                        onContacts = sms::contacts,
                        onLoadOlder = sms::loadOlder,
                        onBack = {
                            intent = Intent(this, MainActivity::class.java)
                            veilidGroups.clearCurrentGroup()
                            veilid.backFromCurrentContact()
                        },
                        onOpenAccounts = { appSettingsOpen = true },
                        veilid = veilid,
                        veilidGroups = veilidGroups,
                        openSharedCard = ::openSharedCard
                    )
                }
                // Leaving an MMS conversation refreshes SMS so the list reflects what was read or
                // sent there.
                mms.active -> MmsConversation(mms) { mms.backToList(); sms.refresh() }
                smsMode -> MessageTransportTheme(dark = true) {
                    InboxApp(
                        state = sms.state,
                        unread = inboxUnread.state,
                        appearance = model.state.appearance,
                        openDestination = intent.openDestination(),
                        onReadIncoming = sms::refresh,
                        onOpenInbox = ::requestInbox,
                        onSend = sms::send,
                        onRetry = sms::retry,
                        onDelete = sms::deleteMessages,
                        onAllowSms = sms::requestAccess,
                        onContacts = sms::contacts,
                        onLoadOlder = sms::loadOlder,
                        onUpdate = sms::checkUpdate,
                        onShareUpdate = sms::shareUpdate,
                        onDownloadUpdate = sms::downloadUpdate,
                        onInstallUpdate = sms::installUpdate,
                        onDiscardUpdate = sms::discardUpdate,
                        update = sms.state.update,
                        setupHint = shareHint,
                        onDismissSetupHint = { shareHint = null }
                    )
                }
                sampleMode -> SampleInboxApp(
                    sampleModel(),
                    onImportPack = ::importPack,
                    onRestart = model::restartDraft,
                    onStartDraft = ::openSetup
                )
                else -> {
                    // Back is intercepted only with no editor open and sends the task to the
                    // background instead of finishing the activity.
                    BackHandler(model.state.editor == null) { moveTaskToBack(true) }
                    DraftApp(
                        model = model,
                        onUpdate = updateDevelopment,
                        onOpenSetup = ::openSetup,
                        onOpenInbox = ::openInbox,
                        onOpenDeviceInput = { hardwareSettingsOpen = true },
                        onOpenLegacyMessage = if (legacyMessageDraft) { { startLegacyMessageDraft() } } else null
                    )
                }
            }
            VeilidSharedCardDialog(veilid)
            PrivateReplyDialogs(
                replies = privateReplies,
                selected = privateReply,
                accounts = veilid.state,
                arrivingMessageVisible = if (privateReply?.target?.group != null) {
                    veilidGroups.draftReady && !veilidGroups.busy && !veilidGroups.sendPending
                } else {
                    veilid.draftReady && !veilid.busy && !veilid.sendPending
                },
                dismiss = { privateReply = null; privateReplies = null },
                select = { privateReplies = null; privateReply = it },
                send = { reply -> sendPrivateReply(reply) },
                back = { privateReply = null },
                discard = { discardReply = it }
            )
            // On confirm, a group target is discarded through the group model. Otherwise the
            // contact is returned only if the draft is still the latest one and belongs to the
            // current identity.
            discardReply?.let { reply ->
                AlertDialog(
                    onDismissRequest = { discardReply = null },
                    confirmButton = { TextButton(onClick = { reply.target.group?.let(veilidGroups::discard) ?: veilid.discard { draft -> reply.target.contact.takeIf { draft == veilid.latestDraft && veilid.identity == draft.identity } } ; discardReply = null }) { Text(stringResource(R.string.discard_private_reply_confirm)) } },
                    dismissButton = { TextButton(onClick = { discardReply = null }) { Text(stringResource(android.R.string.cancel)) } },
                    title = { Text(stringResource(R.string.discard_private_reply_title)) },
                    text = { Text(stringResource(R.string.discard_private_reply_body)) }
                )
            }
        }
    }
}
