package org.fenvirex.communicator

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.os.SystemClock
import android.telephony.SmsManager
import kotlin.math.abs

/**
 * Bridges the SMS queue to Android: reads and writes go through SmsProvider, while sending and
 * wake-ups use SmsManager and JobScheduler. Every outgoing part carries broadcast intents back to
 * SmsResultReceiver tagged with queue id, attempt token and part index. schedule keeps at most one
 * persisted job, which is rescheduled only when its due time or the wall clock has moved.
 */
internal class AndroidSmsPlatform(private val context: Context) : SmsPlatform {
    private val provider = SmsProvider(context)
    override fun access() = SmsAccess.snapshot(context)
    override fun messages() = provider.readMessages(10001)
    override fun mmsHistoryLimited() = provider.mmsHistoryLimited
    @Suppress("DEPRECATION")
    override fun divide(body: String, subscription: Int) =
        manager(subscription).divideMessage(body)

    override fun insertOutgoing(row: SmsQueued) = provider.insertOutgoing(row)
    override fun insertIncoming(row: SmsIncomingReceipt) = provider.insertIncoming(row)
    override fun findIncoming(row: SmsIncomingReceipt) = provider.findIncoming(row)
    override fun possibleIncomingMatch(row: SmsIncomingReceipt) =
        provider.possibleIncomingMatch(row)
    override fun reconcileOutgoing(row: SmsQueued) = provider.reconcileOutgoing(row)
    override fun markThreadRead(thread: Long, read: Boolean) =
        provider.markThreadRead(thread, read)
    override fun deleteThread(thread: Long) = provider.deleteThread(thread)

    @Suppress("DEPRECATION")
    override fun send(row: SmsQueued, parts: List<String>) {
        // Each part gets its own sent and delivery intent, indexed to match parts, as
        // sendMultipartTextMessage expects.
        val sent = parts.indices.map {
            callback(row, it, SmsCore.ACTION_SENT, false)
        }
        val delivered = parts.indices.map {
            callback(row, it, SmsCore.ACTION_DELIVERED, true)
        }
        manager(row.subscriptionId).sendMultipartTextMessage(
            row.address, null, ArrayList(parts), ArrayList(sent), ArrayList(delivered)
        )
    }

    /**
     * All intents share request code 0, so the per-action, per-row, per-part data URI is what
     * keeps them distinct. FLAG_UPDATE_CURRENT then only refreshes extras of an identical one.
     * Delivery intents are mutable on Android 12+ so the system can attach the report.
     */
    private fun callback(row: SmsQueued, part: Int, action: String, mutable: Boolean) =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(action)
                .setComponent(
                    ComponentName(context, "org.fenvirex.communicator.SmsResultReceiver")
                )
                .setData(SmsCore.callbackUri(action, row, part))
                .putExtra(SmsCore.EXTRA_QUEUE_ID, row.id)
                .putExtra(SmsCore.EXTRA_ATTEMPT_TOKEN, row.token)
                .putExtra(SmsCore.EXTRA_PART_INDEX, part),
            (if (mutable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            } else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT
        )

    @Suppress("DEPRECATION")
    private fun manager(subscription: Int): SmsManager {
        // Negative subscription ids are rejected with IllegalArgumentException before any
        // SmsManager is built.
        require(subscription >= 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkNotNull(context.getSystemService(SmsManager::class.java))
                .createForSubscriptionId(subscription)
        } else SmsManager.getSmsManagerForSubscriptionId(subscription)
    }

    /**
     * A null dueAt cancels the single job. Otherwise the job fires no earlier than dueAt, so a due
     * time 90000 ms away gives a 90000 ms latency, and a past one gives 0.
     */
    override fun schedule(dueAt: Long?) {
        val scheduler = checkNotNull(context.getSystemService(JobScheduler::class.java))
        if (dueAt == null) {
            scheduler.cancel(jobId)
            return
        }

        val now = System.currentTimeMillis()
        // The wall-clock time at boot; it shifts when the user or network changes the clock, which
        // forces a reschedule below.
        val clockBase = now - SystemClock.elapsedRealtime()
        val existing = scheduler.getPendingJob(jobId)
        // An identical pending job is kept, tolerating 2 seconds of drift in the boot estimate
        // from timing jitter between the two clock reads.
        if (
            existing != null &&
            existing.extras.containsKey("due_at") &&
            existing.extras.containsKey("clock_base") &&
            existing.extras.getLong("due_at") == dueAt &&
            abs(existing.extras.getLong("clock_base") - clockBase) < 2_000
        ) return

        val delay = (dueAt - now).coerceAtLeast(0)
        val extras = PersistableBundle().apply {
            putLong("due_at", dueAt)
            putLong("clock_base", clockBase)
        }
        // Scheduling with the fixed jobId replaces any earlier pending job, so only one wake-up
        // exists at a time.
        val result = scheduler.schedule(
            JobInfo.Builder(
                jobId, ComponentName(context, "org.fenvirex.communicator.SmsJobService")
            ).setMinimumLatency(delay).setPersisted(true).setExtras(extras).build()
        )
        if (result != JobScheduler.RESULT_SUCCESS) {
            throw IllegalStateException(
                "Android could not schedule this SMS. It remains in the private queue; reopen and review."
            )
        }
    }

    private companion object { const val jobId = 0x1008 }
}
