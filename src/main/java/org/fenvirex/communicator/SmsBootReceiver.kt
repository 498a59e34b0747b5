/*
 * Reconciles SMS state off the main thread after boot, package replacement, time or timezone
 * changes, or a default SMS app change, and ignores other actions.
 */
package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reconciles SMS state after boot, package updates and clock or default-app changes. */
class SmsBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                "android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED")) return
        // finish runs in finally; reconcile errors show a failure notification.
        val pending = goAsync()
        SmsWorkers.io.execute {
            try { SmsCore(context).reconcile() } catch (_: Exception) {
                runCatching { SmsNotifications(context).failure() }
            } finally { pending.finish() }
        }
    }
}
