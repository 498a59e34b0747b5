package org.fenvirex.communicator

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MainActivity : ComponentActivity() {
    private lateinit var sms: SmsViewModel
    private lateinit var mms: MmsViewModel
    private lateinit var veilid: VeilidViewModel
    private lateinit var veilidGroups: VeilidGroupViewModel

    private var model: DraftViewModel? = null

    private fun openPrivateTarget(id: String) {
        // Look up the stored reply for the id, wait for Veilid, then run the normal
        // validated-open path, which also re-checks currentness.
        lifecycleScope.launch {
            try {
                val reply = withContext(Dispatchers.IO) { loadPrivateReply(this@MainActivity, id) }
                    ?: error("Unavailable target")
                withTimeout(10_000) { waitForVeilid(this@MainActivity) }
                check(reply.target.isCurrent(veilid.state))
                openInboxRoute(reply.target.route())
            } catch (error: CancellationException) {
                // Rethrow so coroutine cancellation propagates instead of being reported as an
                // unavailable target.
                throw error
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun openInboxRoute(route: InboxRoute) {
        // Addresses prefixed "mms:" name an MMS record. They are handled before the currentness
        // check and opened only if that record exists.
        if (route is InboxRoute.SmsDraft && route.address.startsWith("mms:")) {
            val id = route.address.removePrefix("mms:")
            if (mms.records.any { it.id == id }) { showSms(); mms.openRecord(id) }
            else Toast.makeText(this, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        if (!isCurrent(route, sms.state, veilid.state)) {
            Toast.makeText(this, R.string.m8_target_unavailable, Toast.LENGTH_LONG).show(); return
        }
        when (route) {
            is InboxRoute.Sms -> {
                val thread = sms.state.threads.firstOrNull { it.id == route.thread }
                // A group thread is marked by its last message with more than one MMS recipient. A
                // message without MMS data counts as zero.
                val group = thread?.messages?.lastOrNull { (it.mms?.recipients?.size ?: 0) > 1 }
                showSms()
                val draftAddress = group?.address ?: thread?.address
                // An existing draft for the group address takes precedence over opening a new
                // compose.
                val draft = mms.drafts.firstOrNull { it.address == draftAddress }
                if (draft != null) mms.openRecord(draft.id)
                else if (group != null && group.mms?.replySafe == true) {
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
                // Clear the group selection so only the contact view is active.
                veilidGroups.back()
                veilid.contact(route.contact); showVeilid()
            }
            is InboxRoute.Group -> {
                veilid.back()
                veilidGroups.select(route.group); showVeilid()
            }
        }
        // Carrier routes never resume a stored private reply.
        if (!route.isCarrier) lifecycleScope.launch {
            try {
                val stored = withContext(Dispatchers.IO) { loadDraftReplies(this@MainActivity) }
                draftReplies = stored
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
        if (!resumed.target.isCurrent(veilid.state)) return
        val group = resumed.target.group
        val selected = if (group == null) {
            veilid.selectedContact == resumed.target.contact &&
                veilid.currentContact?.identity == resumed.target.identity
        } else {
            veilidGroups.selectedGroup == group
        }
        // Resume only if the UI still shows this exact target in Veilid mode.
        if (!selected || !veilidMode) return
        if (group == null) {
            // Leave the composer alone while it is not ready, busy or sending.
            if (!veilid.draftReady || veilid.busy || veilid.sendPending) return
        } else {
            if (!veilidGroups.draftReady || veilidGroups.busy || veilidGroups.sendPending) return
        }
        val current = if (group == null) veilid.messageText else veilidGroups.text
        // Send only when that will not overwrite different text the user typed. Otherwise hand the
        // reply to setPrivateReply.
        if (replace || current.isEmpty() || current == resumed.text) {
            lifecycleScope.launch {
                sendResumedReply(group, this@MainActivity, resumed)
            }
        } else {
            setPrivateReply(resumed)
        }
    }
}
