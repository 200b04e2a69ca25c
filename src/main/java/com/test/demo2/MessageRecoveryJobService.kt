/*
 * Keeps a scheduled job running until the messaging connection is authenticated and healthy while
 * the keep-alive service is active or backed off, then ends it. onStartJob records the job in
 * pendingJobs, registers one shared connection-status listener, arms a 90-second timeout for that
 * job and queues recoveryCheck for 35 seconds later. The job can end through the timeout, status 2
 * from the listener, a passing recoveryCheck or onStopJob. The finishing paths post to the
 * main-looper handler, so the maps and callbacks are changed on the same thread as the JobService
 * callbacks.
 */
package com.test.demo2

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.net.ConnectionEventLog
import com.chat.base.config.AppConfig
import com.chat.uikit.chat.manager.WKIMUtils
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.message.WKConnection

class MessageRecoveryJobService : JobService() {
    private val handler = Handler(Looper.getMainLooper())
    private val pendingJobs = mutableMapOf<Int, JobParameters>()
    private val timeoutTasks = mutableMapOf<Int, Runnable>()
    /**
     * While any job is pending, this restarts the keep-alive service if it is stopped and restarts
     * are allowed. It finishes every job without rescheduling once the connection is healthy and
     * the service is either active or backed off. Otherwise it polls again 5 s later.
     */
    private val recoveryCheck = object : Runnable {
        override fun run() {
            if (pendingJobs.isEmpty()) return
            val keepAlive = MessageKeepAliveService.KeepAliveController
            if (!keepAlive.isRunning && keepAlive.isRestartAllowed) {
                keepAlive.startKeepAliveService(applicationContext, "job_retry")
            }
            val connected = MessageConnectionCoordinator.isConnectedAuthenticated() &&
                WKConnection.getInstance().isConnectionHealthy
            if (ConditionUtils.bothTrue(connected, keepAlive.isActive) ||
                (connected && keepAlive.isBackedOff)
            ) {
                reportEvent(if (keepAlive.isActive) "handoff_confirmed" else "connected_without_service")
                finishAllJobs(reschedule = false)
            } else {
                handler.postDelayed(this, 5000)
            }
        }
    }

    /**
     * Returns false when there is no token, after cancelling all recovery jobs, or when the
     * handoff is already confirmed. Otherwise it returns true, and the job stays open until
     * jobFinished is called from a finishing path.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        if (TextUtils.isEmpty(AppConfig.getInstance().token)) {
            Log.i("VipChatRecoveryJob", "skip recovery: no signed-in session")
            RecoveryJobScheduler.cancelAll(applicationContext)
            return false
        }
        // Without a "reason" extra the value is "periodic", so the coordinator and service receive
        // "job_periodic".
        val reason = params.extras.getString("reason") ?: "periodic"
        val keepAlive = MessageKeepAliveService.KeepAliveController
        if (keepAlive.isActive && MessageConnectionCoordinator.isConnectedAuthenticated() &&
            WKConnection.getInstance().isConnectionHealthy
        ) {
            reportEvent("handoff_confirmed")
            return false
        }
        Log.i("VipChatRecoveryJob", "run recovery reason=$reason")
        reportEvent("job_started")
        pendingJobs[params.jobId] = params
        // The fixed key is the same one that finishAllJobs and cancelRecoveryIfIdle remove, so one
        // listener serves every pending job.
        WKIM.getInstance().connectionManager.addOnConnectionStatusListener(
            "vipchat_recovery_job",
        ) { status, message -> onConnectionStatusChanged(status, message) }
        // Drops a timeout left over from an earlier start with the same job id, so each job has at
        // most one pending timeout.
        timeoutTasks.remove(params.jobId)?.let(handler::removeCallbacks)
        val timeout = Runnable { onJobTimeout(params) }
        timeoutTasks[params.jobId] = timeout
        handler.postDelayed(timeout, 90_000)
        RecoveryJobScheduler.schedulePeriodic(applicationContext)
        WKIMUtils.getInstance().ensureInitialized()
        MessageConnectionCoordinator.initialize(applicationContext, "job_$reason")
        val requested = keepAlive.startKeepAliveService(applicationContext, "job_$reason")
        Log.i("VipChatRecoveryJob", "service_requested=$requested handoff=${keepAlive.isActive}")
        // Pushes the first check to 35 s from now and removes any queued copy, so the handler
        // never holds two recoveryChecks.
        handler.removeCallbacks(recoveryCheck)
        handler.postDelayed(recoveryCheck, 35_000)
        return true
    }

    /**
     * Returning true asks the system to reschedule, which happens only while signed in and not
     * backed off.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        reportEvent("job_stopped")
        pendingJobs.remove(params.jobId)
        timeoutTasks.remove(params.jobId)?.let(handler::removeCallbacks)
        // The shared check and listener are torn down only if this was the last pending job.
        cancelRecoveryIfIdle()
        return !TextUtils.isEmpty(AppConfig.getInstance().token) &&
            !MessageKeepAliveService.KeepAliveController.isBackedOff
    }

    private fun onJobTimeout(params: JobParameters) {
        reportEvent("job_timeout")
        // A timed-out job is rescheduled unless the keep-alive controller is backed off.
        finishJob(params.jobId, reschedule = !MessageKeepAliveService.KeepAliveController.isBackedOff)
    }

    // Status 2 ends all jobs; statuses 1 and 6 re-arm the recovery check.
    private fun onConnectionStatusChanged(status: Int, message: String?) {
        if (status == 2) {
            finishAllJobs(reschedule = false)
            return
        }
        if (status == 1 || status == 6) {
            scheduleRecoveryCheck()
        }
    }

    private fun scheduleRecoveryCheck() {
        // The emptiness check runs on the handler thread, so a status change that arrives after
        // every job has finished does nothing.
        handler.post {
            if (pendingJobs.isEmpty()) return@post
            handler.removeCallbacks(recoveryCheck)
            handler.postDelayed(recoveryCheck, 35_000)
        }
    }

    private fun finishAllJobs(reschedule: Boolean) {
        handler.post {
            // Takes a snapshot and clears state before calling jobFinished, so a check or timeout
            // that was already queued finds nothing left to finish.
            val jobs = pendingJobs.values.toList()
            pendingJobs.clear()
            timeoutTasks.values.forEach(handler::removeCallbacks)
            timeoutTasks.clear()
            handler.removeCallbacks(recoveryCheck)
            WKIM.getInstance().connectionManager.removeOnConnectionStatusListener(
                "vipchat_recovery_job",
            )
            jobs.forEach { jobFinished(it, reschedule) }
        }
    }

    private fun finishJob(jobId: Int, reschedule: Boolean) {
        handler.post {
            // A job that has already finished or stopped gives null here, so a second finish for
            // the same id is a no-op.
            val params = pendingJobs.remove(jobId) ?: return@post
            timeoutTasks.remove(jobId)?.let(handler::removeCallbacks)
            jobFinished(params, reschedule)
            cancelRecoveryIfIdle()
        }
    }

    private fun cancelRecoveryIfIdle() {
        if (pendingJobs.isNotEmpty()) return
        handler.removeCallbacks(recoveryCheck)
        WKIM.getInstance().connectionManager.removeOnConnectionStatusListener("vipchat_recovery_job")
    }

    /**
     * Each event is tagged with the current connection generation.
     */
    private fun reportEvent(code: String) {
        ConnectionEventLog.recordEvent(
            "recovery_job",
            code,
            WKConnection.getInstance().connectionGeneration,
        )
    }
}
