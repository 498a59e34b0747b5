package org.fenvirex.communicator

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class MainActivity : ComponentActivity() {
    /**
     * These lateinit models must be set before smsAppContent composes, or reading them throws.
     */
    internal lateinit var sms: SmsViewModel
    internal lateinit var veilid: VeilidViewModel
    private lateinit var model: DraftViewModel
    internal lateinit var veilidGroups: VeilidGroupViewModel
    private lateinit var inboxOrganization: InboxOrganizationViewModel
    private lateinit var inboxUnread: InboxUnreadViewModel

    private var legacyMessageDraft: Boolean = false

    @Composable
    fun ColumnScope.smsAppContent() {
        UnifiedInboxScreen(
            this,
            sms,
            veilid,
            ::openThread,
            ::startNewMessage,
            { appSettingsOpen = true },
            { messagingSettingsOpen = true },
            ::openGroups,
            ::openPrivateReplies,
            ::openDashboard,
            ::openOnboarding,
            ::openSetDefault,
            { hardwareSettingsOpen = true },
            launcherNewMessage,
            { launcherNewMessage = false },
            ::openDraftReply,
            veilidGroups,
            inboxOrganization,
            inboxUnread,
            draftReplies
        )
    }

    /**
     * Unlike leaveDraft, this keeps the draft and its legacy flag as they are.
     */
    private fun closeDraftScreen() { showInbox() }

    private fun openMessagingSettings() { messagingSettingsOpen = true }

    // Drops the draft and goes back to the inbox.
    private fun leaveDraft() {
        // The draft is dropped and the legacy flag cleared before the inbox shows, so the next
        // draft never inherits them.
        model.back()
        legacyMessageDraft = false
        showInbox()
    }

    private fun closePrivateReplies() { privateReplies = null }

    /**
     * The list is cleared as the chosen reply opens, so only one of the two stays set.
     */
    private fun pickPrivateReply(reply: PrivateReply) {
        privateReplies = null
        privateReply = reply
    }

    private fun askDiscardReply(reply: PrivateReply) { discardReply = reply }

    private fun closePrivateReply() { privateReply = null }

    private fun resumeReplacingReply(reply: PrivateReply) { resumePrivateReply(reply, true) }

    // Asks before a private reply draft is thrown away.
    @Composable
    private fun DiscardReplyDialog(reply: PrivateReply) {
        // Tapping outside and Cancel both only clear discardReply and keep the draft; only the
        // confirm button discards it.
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

}
