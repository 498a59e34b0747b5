/*
 * Handles the SMS deliver broadcast off the main thread and reports a result code back to the
 * system. Stored messages get a notification, while failed ones are preserved if possible.
 */
package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // goAsync keeps the broadcast pending until finish() runs in the finally block, after the
        // worker thread is done.
        val pending = goAsync()
        SmsWorkers.io.execute {
            try {
                val received = SmsCore(context).receive(intent)
                // The result is set to handled before notifying, and runCatching stops a
                // notification error from reaching the failure branch.
                pending.resultCode = Telephony.Sms.Intents.RESULT_SMS_HANDLED
                runCatching { SmsNotifications(context).incoming(received) }
            } catch (e: Exception) {
                val preserved = runCatching {
                    SmsActions(context).preserve(intent, "SMS_FAILURE")
                }
                // If preserving the intent succeeded the code reports a generic error, otherwise
                // it reports out of memory.
                pending.resultCode = if (preserved.isSuccess) {
                    Telephony.Sms.Intents.RESULT_SMS_GENERIC_ERROR
                } else {
                    Telephony.Sms.Intents.RESULT_SMS_OUT_OF_MEMORY
                }
                runCatching { SmsNotifications(context).failure() }
            } finally {
                pending.finish()
            }
        }
    }
}
