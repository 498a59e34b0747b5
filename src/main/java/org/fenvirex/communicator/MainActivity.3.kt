package org.fenvirex.communicator

import android.app.KeyguardManager
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var model: DraftViewModel
    internal lateinit var sms: SmsViewModel
    internal lateinit var veilid: VeilidViewModel
    private var pendingRootAction: String? = null
    private var pendingDeviceRootRequest: JSONObject? = null
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val rootCredentialRequest: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingRootAction ?: return@registerForActivityResult
            val deviceRequest = pendingDeviceRootRequest
            // The device request is taken and cleared up front, so every branch below uses it at
            // most once.
            pendingDeviceRootRequest = null
            // A cancelled credential prompt or an unprepared credential is treated as a failure.
            // Any waiting device request is answered as denied.
            if (result.resultCode != RESULT_OK ||
                !veilidRootCredentialPrepared
            ) {
                pendingRootAction = null
                discardRootAuthentication()
                if (deviceRequest != null) {
                    veilid.completeDeviceRequest(
                        deviceRequest,
                        0,
                        buildFenvirexDeviceResult(
                            DeviceError.DENIED,
                            DeviceStatus.DENIED,
                        ),
                    )
                }
                Toast.makeText(
                    this@MainActivity,
                    R.string.veilid_auth_failed,
                    Toast.LENGTH_LONG,
                ).show()
                return@registerForActivityResult
            }
            lifecycleScope.launch {
                // Any exception from the commit counts as a failed authentication.
                val succeeded = try {
                    withContext(Dispatchers.IO) {
                        commitRootAuthentication(action)
                    }
                } catch (_: Exception) {
                    false
                }
                if (!succeeded) {
                    discardRootAuthentication()
                }
                // Cleared only after the commit finishes, so new root requests are still rejected
                // while it runs.
                pendingRootAction = null
                if (!succeeded) {
                    if (deviceRequest != null) {
                        veilid.completeDeviceRequest(
                            deviceRequest,
                            0,
                            buildFenvirexDeviceResult(
                                DeviceError.DENIED,
                                DeviceStatus.DENIED,
                            ),
                        )
                    }
                    Toast.makeText(
                        this@MainActivity,
                        R.string.veilid_auth_failed,
                        Toast.LENGTH_LONG,
                    ).show()
                } else when (action) {
                    "publish" -> {
                        veilid.completeRootPublication()
                    }
                    "delegate" -> if (veilidRootRevocation) {
                        veilid.revokeDelegate()
                    } else {
                        veilid.createDevice()
                    }
                    "device" -> {
                        if (deviceRequest?.optString("direction") ==
                            "revoke"
                        ) {
                            veilid.revokeDevice(deviceRequest)
                        } else {
                            veilid.issueDelegate(deviceRequest)
                        }
                    }
                    "publishing" -> {
                        if (deviceRequest?.optString("direction") ==
                            "import"
                        ) {
                            veilid.createImportedDevice(deviceRequest)
                        } else {
                            veilid.createPublishingDevice()
                        }
                    }
                }
            }
        }
    private var launcherEntryJob: Job? = null

    fun pinConversation(route: InboxRoute) {
        lifecycleScope.launch {
            try {
                val shortcuts = LauncherShortcuts(this@MainActivity)
                check(shortcuts.pinSupported())
                val target = LauncherTarget.capture(
                    route,
                    sms.state,
                    veilid.state,
                )
                val id = withContext(Dispatchers.IO) {
                    loadPinConversationId(
                        this@MainActivity,
                        target,
                    )
                }
                // The conversation state may have changed during the background load, so the
                // target is checked again before pinning.
                check(
                    target.isCurrent(
                        sms.state,
                        veilid.state,
                    ),
                )
                // A refused pin request throws here and shows the unavailable message.
                check(
                    shortcuts.requestPin(
                        shortcuts.conversationInfo(
                            id,
                            target,
                        ),
                    ),
                )
                Toast.makeText(
                    this@MainActivity,
                    R.string.launcher_follow_confirmation,
                    Toast.LENGTH_LONG,
                ).show()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled job does not show the unavailable
                // message.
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
        launcherEntryJob = lifecycleScope.launch {
            try {
                val launcherTarget = withContext(Dispatchers.IO) {
                    loadLauncherTarget(
                        this@MainActivity,
                        id,
                    )
                } ?: error("Missing shortcut")
                check(
                    withTimeoutOrNull(10_000) {
                        isLauncherTargetLoaded(
                            launcherTarget,
                            this@MainActivity,
                        )
                    } == true,
                )
                // A shortcut opens only from the plain SMS inbox, with no settings, composer,
                // thread, outbox or reply drafts open.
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
                    LauncherShortcuts(this@MainActivity).disable(id)
                    error("Stale shortcut")
                }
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

    fun showPrivateReplies() {
        lifecycleScope.launch {
            try {
                val replies = withContext(Dispatchers.IO) { loadPrivateReplies(this@MainActivity) }
                setPrivateReplies(replies)
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun discardPrivateReply(reply: PrivateReply) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { discardPrivateReplyInBackground(this@MainActivity, reply) }
                setDiscardReply(null)
                // The list is reloaded so the discarded reply disappears from it.
                showPrivateReplies()
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun authenticateRoot(action: String) {
        // Only one root authentication runs at a time, and none starts while the Veilid model is
        // busy.
        if (veilid.busy || pendingRootAction != null) return
        // Set before launching so that a second call is rejected while preparation is still
        // running.
        pendingRootAction = action
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { prepareRootAuthentication() }
                val credential = getSystemService(KeyguardManager::class.java)
                    .createConfirmDeviceCredentialIntent(
                        getString(R.string.veilid_auth_title),
                        getString(R.string.veilid_auth_detail),
                    )
                    ?: throw IllegalStateException()
                rootCredentialRequest.launch(credential)
            } catch (_: Exception) {
                // Both pending values are cleared so that later requests are not blocked.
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
        // Checked here as well as in authenticateRoot, so a request already in flight never has
        // its stored device request overwritten.
        if (veilid.busy || pendingRootAction != null) return
        // Stored as a copy, so later changes to the caller's object do not affect the request
        // after authentication.
        pendingDeviceRootRequest = JSONObject(request.toString())
        authenticateRoot("device")
    }


    fun reviewSms(draft: Draft) {
        // Drafts on any other transport are ignored.
        if (draft.transport != DraftTransport.SMS_MMS) return
        // The current draft is flushed before switching to the SMS screen.
        model.flush()
        showSms()
        sms.prefill(draft.recipient, draft.body)
    }

}
