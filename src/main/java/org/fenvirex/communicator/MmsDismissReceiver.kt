/*
 * Handles a broadcast that dismisses an MMS notice, ignoring intents with a wrong action, URI
 * scheme, authority, notice segment or fingerprint. The dismissal runs on SmsWorkers.io under
 * goAsync, errors are discarded, and the pending result is always finished.
 */
package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "org.fenvirex.communicator.DISMISS_MMS_NOTICE") return
        if (intent.data?.scheme != "fenvirex-mms-dismiss" || intent.data?.authority != "notice") return
        val notice = intent.data?.lastPathSegment ?: return
        val fingerprint = intent.getStringExtra("fingerprint") ?: return
        val pending = goAsync()
        SmsWorkers.io.execute {
            try {
                MmsNotifications(context).dismiss(notice, fingerprint)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }
}
