/*
 * Moves MmsCore result handling for each broadcast onto one shared worker thread, and posts a
 * failure notification if that handling throws.
 */
package org.fenvirex.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class MmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Read on the main thread so the worker receives this broadcast's code.
        val code = resultCode
        val result = goAsync()
        worker.execute {
            try {
                MmsCore(context).result(intent, code)
            } catch (error: Exception) {
                try {
                    SmsNotifications(context).failure()
                } catch (ignored: Throwable) {
                }
            } finally {
                // Runs even after a failure, so the pending broadcast is always finished.
                result.finish()
            }
        }
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor()
    }
}
