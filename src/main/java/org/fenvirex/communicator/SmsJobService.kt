package org.fenvirex.communicator

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Processes due SMS work on the IO executor and finishes the job without
 * asking for a reschedule.
 */
class SmsJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        SmsWorkers.io.execute {
            try {
                SmsCore(this@SmsJobService).processDue()
            } catch (_: Exception) {
                runCatching { SmsNotifications(this@SmsJobService).failure() }
            } finally {
                jobFinished(params, false)
            }
        }
        // Returning true keeps the job alive until the worker thread calls jobFinished.
        return true
    }

    /**
     * False means an interrupted run is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
