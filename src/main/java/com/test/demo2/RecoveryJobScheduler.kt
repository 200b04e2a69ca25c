/*
 * Schedules MessageRecoveryJobService through JobScheduler under two fixed job IDs, each needing
 * any network. One is a persisted job repeating every 15 minutes; the other is a one-off job
 * delayed by at least 5 seconds. Each schedule call leaves a pending job with the same ID
 * untouched, so repeated calls do not reset its timing. cancelAll removes both.
 */
package com.test.demo2

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Log

object RecoveryJobScheduler {
    private const val TAG = "VipChatRecovery"
    private const val PERIODIC_JOB_ID = 260807
    private const val IMMEDIATE_JOB_ID = 260808
    /**
     * 15 minutes, the smallest period JobScheduler accepts.
     */
    private const val MIN_PERIODIC_MILLIS = 900_000L

    @JvmStatic
    fun schedulePeriodic(context: Context) {
        val scheduler = getJobScheduler(context) ?: return
        if (scheduler.getPendingJob(PERIODIC_JOB_ID) != null) return
        // setPersisted keeps the job across reboots, which requires the RECEIVE_BOOT_COMPLETED
        // permission.
        val job = JobInfo.Builder(
            PERIODIC_JOB_ID,
            ComponentName(context, MessageRecoveryJobService::class.java),
        )
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(MIN_PERIODIC_MILLIS)
            .build()
        logResult("periodic", scheduler.schedule(job))
    }

    @JvmStatic
    fun scheduleImmediate(
        context: Context,
        reason: String,
        minimumLatencyMillis: Long = 5_000L,
    ) {
        val scheduler = getJobScheduler(context) ?: return
        if (scheduler.getPendingJob(IMMEDIATE_JOB_ID) != null) return
        // Latency is raised to at least 5 000 ms, and the deadline is latency plus 30 000 ms, at
        // least 30 000. The default gives a 5 s to 35 s window; a latency of 0 gives 5 s to 30 s.
        // The reason travels in the job extras.
        val job = JobInfo.Builder(
            IMMEDIATE_JOB_ID,
            ComponentName(context, MessageRecoveryJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(minimumLatencyMillis.coerceAtLeast(5_000L))
            .setOverrideDeadline((minimumLatencyMillis + 30_000L).coerceAtLeast(30_000L))
            .setExtras(PersistableBundle().apply { putString("reason", reason) })
            .build()
        logResult("immediate:$reason", scheduler.schedule(job))
    }

    @JvmStatic
    fun cancelAll(context: Context) {
        // Cancelling an ID with no job does nothing, so this works whichever jobs exist.
        val scheduler = getJobScheduler(context) ?: return
        scheduler.cancel(IMMEDIATE_JOB_ID)
        scheduler.cancel(PERIODIC_JOB_ID)
    }

    private fun getJobScheduler(context: Context): JobScheduler? {
        // Returns null when the service is unavailable, and callers then do nothing.
        return context.applicationContext.getSystemService(JobScheduler::class.java)
    }

    private fun logResult(label: String, result: Int) {
        // The label names the job, and for immediate jobs also its reason.
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.i(TAG, "scheduled $label")
        } else {
            Log.w(TAG, "failed to schedule $label")
        }
    }
}
