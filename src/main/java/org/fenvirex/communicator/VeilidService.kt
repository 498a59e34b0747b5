/*
 * Runs a foreground service that starts a native node through VeilidNative.executeForService and
 * then sends it a tick once a second. It stops itself when the autoConnect preference is off, when
 * the start fails, or when a tick reports the node is no longer running. When it is destroyed, it
 * sends a stop command if a start was ever issued. Each start request carries an id in the intent.
 * The companion StateFlow publishes that id once the request has been handled, so callers can wait
 * for their own request.
 */
package org.fenvirex.communicator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

class VeilidService : Service() {
    /**
     * Written on the IO worker and read in onDestroy on the main thread, so it is volatile.
     */
    @Volatile
    private var nativeStartIssued = false

    /**
     * Read and written only in onStartCommand, so repeated start commands never launch a second
     * loop.
     */
    private var started = false

    /**
     * Cancelled in onDestroy, which ends the tick loop.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Passed with every native command, so start, tick and stop all share the same owner.
     */
    private val owner = VeilidNative.newServiceOwner()

    companion object {
        const val START_REQUEST_ID = "org.fenvirex.communicator.VEILID_START_REQUEST"

        private const val channel = "veilid-active"
        // StateFlow drops a value equal to the current one, so the same id completed twice emits
        // only once unless it was cleared in between.
        private val startCompletion = MutableStateFlow<String?>(null)
        val completedStart: StateFlow<String?> = startCompletion

        fun clearPendingStart() {
            startCompletion.value = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(channel, getString(R.string.veilid_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestId = intent?.getStringExtra(START_REQUEST_ID)
        // Even when not connecting, the request is completed so its waiter is released.
        if (!MessagingPreferences(this).autoConnect) {
            completeStart(requestId)
            stopSelf()
            return START_NOT_STICKY
        }
        // The same number serves as the request code and the notification id below.
        val open = PendingIntent.getActivity(
            this,
            4601,
            Intent(this, MainActivity::class.java).setAction("org.fenvirex.communicator.OPEN_VEILID"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.veilid_service_title))
            .setContentText(getString(R.string.veilid_service_detail))
            .setContentIntent(open)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        // On API 34 and newer, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4601, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(4601, notification)
        }
        if (!started) {
            started = true
            worker.launch {
                try {
                    // Set before the call, so a destroy that happens during a slow start still
                    // sends stop.
                    nativeStartIssued = true
                    val startResponse = VeilidNative.executeForService(
                        applicationContext,
                        owner,
                        JSONObject().put("op", "start")
                    )
                    // The request completes after the start response, whatever the outcome.
                    completeStart(requestId)
                    // Both flags must be true, and optBoolean reads a missing field as false.
                    if (startResponse?.optBoolean("ok") == true &&
                        startResponse.optJSONObject("state")?.optBoolean("running") == true
                    ) {
                        while (isActive) {
                            delay(1000)
                            // The preference is re-read on every tick, so turning autoConnect off
                            // stops the service within about a second.
                            if (!MessagingPreferences(this@VeilidService).autoConnect) {
                                stopSelf()
                                break
                            }
                            val tick = VeilidNative.executeForService(
                                applicationContext,
                                owner,
                                JSONObject().put("op", "tick")
                            )
                            // A null response or a missing state counts as not running.
                            if (tick?.optJSONObject("state")?.optBoolean("running") != true) {
                                stopSelf()
                                break
                            }
                        }
                    } else {
                        stopSelf()
                    }
                } catch (error: CancellationException) {
                    // The request is completed before the exception is rethrown, so cancellation
                    // still propagates.
                    completeStart(requestId)
                    throw error
                } catch (_: Exception) {
                    // A failed native call stops the service.
                    stopSelf()
                    completeStart(requestId)
                }
            }
        } else {
            // The loop is already running, so the request completes at once.
            completeStart(requestId)
        }
        // If the system restarts the service, it passes a null intent, so no request id is
        // completed.
        return START_STICKY
    }

    override fun onDestroy() {
        worker.cancel()
        if (nativeStartIssued) {
            // This needs a fresh scope because worker was just cancelled; the finally block
            // cancels that scope once stop returns.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    VeilidNative.executeForService(
                        applicationContext,
                        owner,
                        JSONObject().put("op", "stop")
                    )
                } catch (_: Throwable) {
                    // Stop failures are ignored while the service is destroyed.
                } finally {
                    cancel()
                }
            }
        }
        super.onDestroy()
    }

    private fun completeStart(requestId: String?) {
        // Requests without an id leave the flow unchanged.
        requestId?.let { startCompletion.value = it }
    }
}
