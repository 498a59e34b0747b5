package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the per-part sent and delivered callbacks that AndroidSmsPlatform asks SmsManager for. */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsCore.ACTION_SENT && intent.action != SmsCore.ACTION_DELIVERED) return
        // The result code belongs to the broadcast and is read before the work moves off it.
        val code = resultCode
        val result = goAsync()
        SmsWorkers.io.execute {
            try {
                val core = SmsCore(context)
                if (intent.action == SmsCore.ACTION_SENT) core.sent(intent, code) else core.delivered(intent, code)
            } catch (_: Exception) {
                runCatching { SmsNotifications(context).failure() }
            } finally {
                result.finish()
            }
        }
    }
}
