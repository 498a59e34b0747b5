/*
 * Handles WAP push MMS deliveries on a worker thread, using goAsync to keep the broadcast alive,
 * and reports the outcome through the broadcast result code. When the role is not held or storing
 * fails, the intent is preserved for later instead. finish runs in finally, so the broadcast is
 * released on every path.
 */
package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsNoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "android.provider.Telephony.WAP_PUSH_DELIVER" ||
            intent.type != "application/vnd.wap.mms-message") return
        val result = goAsync()
        SmsWorkers.io.execute {
            try {
                // Any exception here, even one from the notification after the code is set to 1,
                // sends the notice down the preserve path.
                val stored = try {
                    SmsAccess.snapshot(context).roleHeld && run {
                        val subscription = intent.getIntExtra(
                            "android.telephony.extra.SUBSCRIPTION_INDEX",
                            intent.getIntExtra("subscription", -1)
                        )
                        MmsCore(context).receiveNotice(checkNotNull(intent.getByteArrayExtra("data")), subscription)
                        // 1: notice stored, 2: raw notice preserved for later, 3: notice lost
                        result.resultCode = 1
                        SmsNotifications(context).pendingMms()
                        true
                    }
                } catch (_: Exception) { false }
                if (!stored) {
                    val retained = runCatching { SmsActions(context).preserve(intent, "MMS_NOTICE") }
                    result.resultCode = if (retained.isSuccess) 2 else 3
                    runCatching { SmsNotifications(context).failure() }
                }
            } finally {
                result.finish()
            }
        }
    }
}
