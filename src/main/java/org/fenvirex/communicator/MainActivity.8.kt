package org.fenvirex.communicator

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private lateinit var model: DraftViewModel
    private lateinit var sms: SmsViewModel
    private lateinit var mms: MmsViewModel
    private lateinit var veilid: VeilidViewModel
    private lateinit var veilidGroups: VeilidGroupViewModel

    private var explicitMessageEntry = false
    private var launcherEntryJob: Job? = null

    private var mmsShareConsumed = false

    @Composable
    private fun RowScope.CancelText() { Text(getString(R.string.cancel)) }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reset share state first so a new share is not treated as consumed and does not reuse the
        // previous id.
        mmsShareConsumed = false
        pendingMmsShareId = null
        setIntent(intent)
        handleSmsIntent(intent)
    }

    private fun handleSmsIntent(intent: Intent?) {
        if (intent == null) return
        // Cancel any earlier launcher entry so it cannot switch screens after this newer intent is
        // handled.
        launcherEntryJob?.cancel()
        launcherEntryJob = null
        if (
            intent.action == Intent.ACTION_VIEW ||
            intent.data?.scheme.equals("fenvirex", ignoreCase = true)
        ) {
            explicitMessageEntry = true
            closeMessagePanels()
            setMessagingSettingsOpen(false)
            setHardwareSettingsOpen(false)
            setupOpen = false
            model.closeSettings()
            privateReply = null
            privateReplies = null
            discardReply = null
            refreshConversationReplies()
            setLauncherNewMessage(false)
            showInbox()
            // The inbox is already showing, so an unparsable link only adds a toast.
            when (val entry = LauncherLinks.parse(intent)) {
                null -> Toast.makeText(this, R.string.launcher_unavailable, Toast.LENGTH_LONG).show()
                LauncherEntry.NewMessage -> setLauncherNewMessage(true)
                LauncherEntry.Inbox -> Unit
                is LauncherEntry.Conversation -> openLauncherConversation(entry.id)
            }
            // Replace the handled link so later reads of getIntent in this activity do not replay
            // it.
            setIntent(Intent(this, MainActivity::class.java))
            return
        }
        if (MmsExternal.handles(intent)) {
            try {
                val request = MmsExternal.parse(intent)
                // A redelivered share reuses the pending id. Only onNewIntent or a non-MMS intent
                // clears it, so only a new share gets a fresh id.
                val id = pendingMmsShareId ?: UUID.randomUUID().toString().also {
                    pendingMmsShareId = it
                }
                explicitMessageEntry = true
                setLauncherNewMessage(false)
                // Flush pending drafts from all three views before panels close and the SMS screen
                // takes over.
                sms.flush()
                veilid.flushDrafts()
                veilidGroups.flushDrafts()
                closeMessagePanels()
                setMessagingSettingsOpen(false)
                setHardwareSettingsOpen(false)
                setupOpen = false
                model.closeSettings()
                showSms()
                val accepted = mms.importExternal(request, id)
                // On a busy refusal the id stays pending and the intent is not replaced.
                if (!accepted) {
                    Toast.makeText(this, R.string.mms_share_busy, Toast.LENGTH_LONG).show()
                }
            } catch (error: MmsShareException) {
                Toast.makeText(this, error.reason, Toast.LENGTH_LONG).show()
                // A failed share is marked consumed and the intent is replaced, so it is not
                // handled again from getIntent.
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
        // Any other intent drops a pending share id.
        pendingMmsShareId = null
        val prefill = SmsIntents.prefill(intent)
        // A prefill alone counts as explicit entry, even with an unlisted action.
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
            setLauncherNewMessage(false)
            closeMessagePanels()
            setMessagingSettingsOpen(false)
            setHardwareSettingsOpen(false)
            setupOpen = false
            model.closeSettings()
        }
        prefill?.let { (recipient, body) ->
            showSms()
            // Prefill only; nothing is sent here.
            sms.prefill(recipient, body)
        }
        when (intent.action) {
            "org.fenvirex.communicator.OPEN_SMS" -> {
                showSms()
                val threadId = intent.getStringExtra("open_id")
                    ?: return
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            loadSmsThreadId(threadId)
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
                        withContext(Dispatchers.IO) { loadDraft(draftId) }?.let { draft ->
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
                val targetId = PrivateMessageNotifications.targetId(intent)
                if (targetId != null) {
                    openPrivateTarget(targetId)
                }
            }
            "org.fenvirex.communicator.OPEN_MMS" -> {
                val threadId = intent.getStringExtra("open_id") ?: return
                val link = intent.data ?: return
                // The extra and the data URI must name the same thread. Any mismatch is ignored
                // silently.
                if (link.scheme != "fenvirex-mms-open" || link.authority != "thread" || link.lastPathSegment != threadId) {
                    return
                }
                lifecycleScope.launch {
                    try {
                        val thread = withContext(Dispatchers.IO) { loadSmsThread(threadId) }
                        // An unknown thread shows a toast and leaves the current screen unchanged.
                        if (thread == null) {
                            Toast.makeText(
                                this@MainActivity,
                                R.string.m8_target_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                            return@launch
                        }
                        showSms()
                        val newestMms = thread.messages.lastOrNull { it.mms != null }
                        // The composer opens only when the newest MMS is marked replySafe.
                        // Otherwise the thread is view-only.
                        if (newestMms != null && newestMms.mms?.replySafe == true) {
                            // Prefer the group reply address and fall back to the newest MMS
                            // sender.
                            val header = mmsGroupReplyAddress(thread) ?: newestMms.address
                            mms.open(header, threadId = thread.id)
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
}
