/*
 * Keeps a foreground service alive with a status notification for the message connection, and
 * decides when a start may be requested. Callers go through startKeepAliveService, or
 * ensureRunning, which polls once a second for up to 30 seconds; both pass through the shared
 * restartPolicy gate. Once created, the service records itself as instance, resets the gate,
 * initializes the connection coordinator and runs a 15-second guard loop that refreshes the
 * notification. Failed starts and destruction are reported to the gate, ConnectionEventLog and
 * shared preferences, then handed to RecoveryJobScheduler. An empty AppConfig token blocks starts
 * and stops the running service.
 */
package com.test.demo2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.chat.base.config.AppConfig
import com.chat.uikit.TabActivity
import com.chat.uikit.chat.manager.WKIMUtils
import com.test.demo2.MessageConnectionCoordinator.ConnectionState
import com.lorvevan.wukongim.message.WKConnection

import app.net.ConnectionEventLog

import kotlin.jvm.internal.Ref

import my.vipchat.app.R

class MessageKeepAliveService : Service() {

    /**
     * Process-wide state shared by every service instance. pendingRestart is read and written on
     * the main thread by ensureRunning and RestartRunnable, since ensureRunning hops to the main
     * looper first.
     */
    companion object KeepAliveController {
        private const val CHANNEL_ID = "vipchat_connection_service_v1"
        private const val NOTIFY_ID = 260806

        private val mainHandler = Handler(Looper.getMainLooper())
        private val restartPolicy = RequestGate()
        private var pendingRestart: Runnable? = null

        /**
         * Holds a category chosen by startKeepAliveService, for example "job_periodic" gives
         * "job"; onStartCommand overwrites it with "system_restart" when the intent is null.
         */
        @Volatile
        var startReason: String = "unknown"
            private set

        /**
         * Set only after startForeground succeeds in onCreate. onDestroy clears it only while it
         * still points to that same service object.
         */
        @Volatile
        private var instance: MessageKeepAliveService? = null

        val isActive: Boolean get() = isRunning
        /**
         * These three read the gate with elapsedRealtime, which does not jump when the wall clock
         * is changed.
         */
        val isRestartAllowed: Boolean get() = !restartPolicy.isBlocked(SystemClock.elapsedRealtime())
        val isBackedOff: Boolean get() = restartPolicy.isRestricted(SystemClock.elapsedRealtime())
        val retryDelayMs: Long get() = restartPolicy.remainingBackoff(SystemClock.elapsedRealtime())

        /**
         * Reports "registered" while a service is running, otherwise whatever the gate reports.
         * RestartRunnable compares this to "requested" to avoid issuing a second start while one
         * is outstanding.
         */
        val serviceState: String
            get() = when {
                isRunning -> "registered"
                else -> restartPolicy.getState(SystemClock.elapsedRealtime())
            }

        val isRunning: Boolean
            get() = instance?.running == true

        /**
         * Returns -1 when there is no instance or its guard has never ticked; otherwise gives the
         * milliseconds since the last tick, never negative.
         */
        val guardAgeMs: Long
            get() {
                val ms = instance?.lastGuardMs ?: return -1L
                if (ms <= 0L) return -1L
                return (SystemClock.elapsedRealtime() - ms).coerceAtLeast(0L)
            }

        // Retries once a second until the service registers or the deadline passes,
        // with at most three start requests.
        private class RestartRunnable(
            private val deadline: Long,
            private val attempts: Ref.IntRef,
            private val context: Context,
            private val reason: String,
        ) : Runnable {
            /**
             * The handler has already dequeued this tick, so the field is cleared before any early
             * return.
             */
            override fun run() {
                pendingRestart = null
                if (!ForegroundMonitor.isForeground() || TextUtils.isEmpty(AppConfig.getInstance().token)) return
                if (isRunning || SystemClock.elapsedRealtime() >= deadline) return
                // A start is issued only when none is outstanding. The IntRef is shared across
                // ticks, so after three issued starts the loop ends at the next tick where no
                // request is outstanding.
                if (serviceState != "requested") {
                    if (attempts.element >= 3) return
                    attempts.element++
                    startKeepAliveService(context, reason)
                }
                // Every tick that passes the checks but finds the service still down queues itself
                // again one second later. With a deadline 30 seconds out, that allows roughly 30
                // ticks.
                if (!isRunning) {
                    pendingRestart = this
                    mainHandler.postDelayed(this, 1000L)
                }
            }
        }

        /**
         * Returns true when the service is already running, after a forced notification refresh,
         * or when a start was issued. It returns false for an empty token, a refused gate, or a
         * thrown start.
         */
        fun startKeepAliveService(context: Context, reason: String): Boolean {
            if (TextUtils.isEmpty(AppConfig.getInstance().token)) return false
            val service = instance
            if (service != null && service.running) {
                service.refreshNotification()
                return true
            }
            val now = SystemClock.elapsedRealtime()
            // Boot and package-replaced reasons count as exempt without asking PowerManager. A
            // RuntimeException from the battery-optimization query counts as not exempt.
            val batteryExempt = reason == "boot_completed" || reason == "package_replaced" || try {
                val powerManager = context.getSystemService(PowerManager::class.java)
                powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
            } catch (error: RuntimeException) {
                false
            }
            // The second argument is true when the app is in the foreground or the start is
            // battery-exempt.
            val admitted = restartPolicy.tryRequest(
                now,
                ForegroundMonitor.isForeground() || batteryExempt,
            )
            if (!admitted) return false
            startReason = when {
                reason.startsWith("job_") -> "job"
                reason == "boot_completed" -> "boot"
                reason == "package_replaced" -> "update"
                reason == "notification_dismissed" -> "notification"
                ForegroundMonitor.isForeground() -> "activity"
                else -> "background"
            }
            return try {
                val intent = Intent(context.applicationContext, MessageKeepAliveService::class.java)
                    .putExtra("recovery_reason", reason)
                // Android expects a service started this way to call startForeground soon after;
                // onCreate does that.
                ContextCompat.startForegroundService(context.applicationContext, intent)
                // Starts that do not come from a job schedule a check job 11 seconds later to
                // confirm the start took effect. Starts from a job skip this, so jobs do not
                // schedule more jobs.
                if (!reason.startsWith("job_")) {
                    RecoveryJobScheduler.scheduleImmediate(
                        context.applicationContext,
                        "start_unconfirmed",
                        11_000L,
                    )
                }
                true
            } catch (error: RuntimeException) {
                // The failure is flagged as restricted when it is a SecurityException or is
                // classified as foreground_start_not_allowed. isBackedOff and retryDelayMs then
                // read this state from the gate.
                restartPolicy.recordResult(
                    now,
                    error is SecurityException ||
                        ConnectionEventLog.classifyException(error) == "foreground_start_not_allowed",
                )
                ConnectionEventLog.recordEvent(
                    "service",
                    ConnectionEventLog.classifyException(error),
                    0L,
                )
                Log.w("VipChatKeepAlive", "foreground service start rejected; reason=$reason", error)
                context.applicationContext.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("vipchat_service_event", "start_rejected")
                    .putString("vipchat_service_failure_class", error.javaClass.simpleName)
                    .putLong("vipchat_service_event_ms", System.currentTimeMillis())
                    .apply()
                // A retry job is scheduled only for starts that did not come from a job and only
                // while not backed off. It is delayed by the remaining backoff.
                if (
                    !reason.startsWith("job_") &&
                    !isBackedOff
                ) {
                    RecoveryJobScheduler.scheduleImmediate(
                        context.applicationContext,
                        "start_rejected_$reason",
                        retryDelayMs,
                    )
                }
                false
            }
        }

        /**
         * When called off the main thread, this reposts itself to the main thread with the
         * application context. It does nothing when a loop is already pending or the service is
         * running; otherwise the first tick runs right away.
         */
        fun ensureRunning(context: Context, reason: String) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { ensureRunningOnMain(context, reason) }
                return
            }
            if (pendingRestart != null || isRunning) return
            val deadline = SystemClock.elapsedRealtime() + 30_000L
            val attempts = Ref.IntRef()
            RestartRunnable(deadline, attempts, context, reason).run()
        }

        private fun ensureRunningOnMain(context: Context, reason: String) {
            ensureRunning(context.applicationContext, reason)
        }

        /**
         * Removes only the queued tick; starts already issued are not withdrawn.
         */
        fun cancelPendingRestart() {
            pendingRestart?.let(mainHandler::removeCallbacks)
            pendingRestart = null
        }
    }

    /**
     * A separate handler, so that removeCallbacks in onDestroy touches only this instance's guard
     * loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * elapsedRealtime of the last guard tick; 0 means the guard has not run yet.
     */
    @Volatile
    private var lastGuardMs = 0L

    /**
     * True from a successful startForeground in onCreate until onDestroy, or until startForeground
     * fails in onStartCommand.
     */
    @Volatile
    private var running = false
    /**
     * The last snapshot that was posted; updateNotification uses it to skip identical posts.
     */
    private var lastNotice: NoticeSnapshot? = null

    private val guardRunnable = object : Runnable {
        override fun run() {
            // When AppConfig.getInstance().token is empty, the guard cancels all recovery jobs and stops the service
            // instead of rescheduling.
            if (TextUtils.isEmpty(AppConfig.getInstance().token)) {
                RecoveryJobScheduler.cancelAll(applicationContext)
                stopSelf()
                return
            }
            // Each tick stamps its time, reposts the notification only if the snapshot changed,
            // and queues the next tick 15 seconds later.
            lastGuardMs = SystemClock.elapsedRealtime()
            recordServiceEvent("vipchat_service_last_guard_ms", null)
            updateNotification(false)
            handler.postDelayed(this, 15_000L)
        }
    }

    /**
     * Data-class equality drives the skip in updateNotification. A new heartbeat time alone
     * changes the snapshot, which makes the notification post again.
     */
    private data class NoticeSnapshot(
        val state: ConnectionState,
        val confirmedAtMs: Long,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to it on Android O and later.
        createNotificationChannel()
        try {
            startForeground(NOTIFY_ID, buildNotification(buildNoticeSnapshot()))
            running = true
            // The instance is published and the gate reset only after foreground registration
            // succeeds. On failure, periodic recovery jobs are still scheduled before the service
            // stops itself.
            KeepAliveController.instance = this
            restartPolicy.reset()
            recordServiceEvent("vipchat_service_created_ms", "created")
        } catch (error: RuntimeException) {
            recordServiceEvent("vipchat_service_start_failed_ms", "start_failed")
            handleForegroundFailure(error)
            Log.w("VipChatKeepAlive", "foreground registration failed", error)
            RecoveryJobScheduler.schedulePeriodic(applicationContext)
            stopSelf()
            return
        }
        RecoveryJobScheduler.schedulePeriodic(applicationContext)
        WKIMUtils.getInstance().ensureInitialized()
        MessageConnectionCoordinator.initialize(
            applicationContext,
            "service_created"
        )
        MessageConnectionCoordinator.addListener("VipChatKeepAlive") {
            updateNotification(false)
        }
        // Posted rather than run inline, so the first guard tick runs after onCreate returns.
        handler.post(guardRunnable)
    }

    override fun onDestroy() {
        RecoveryWakeLock.release()
        MessageConnectionCoordinator.removeListener("VipChatKeepAlive")
        running = false
        // The identity check keeps a newer instance registered if this older one is destroyed
        // late.
        if (KeepAliveController.instance === this) {
            KeepAliveController.instance = null
            restartPolicy.clearRegistration()
        }
        recordServiceEvent("vipchat_service_last_destroy_ms", "destroyed")
        // Ends the guard loop; without this the 15-second ticks would keep running on a destroyed
        // service.
        handler.removeCallbacks(guardRunnable)
        // Recovery is scheduled after destroy unless AppConfig.getInstance().token is empty or the policy is backed
        // off.
        if (
            !TextUtils.isEmpty(AppConfig.getInstance().token) &&
            !isBackedOff
        ) {
            RecoveryJobScheduler.scheduleImmediate(
                applicationContext,
                "service_destroyed",
                retryDelayMs,
            )
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When onCreate failed, running is false and the service asks not to be recreated.
        if (!running) return Service.START_NOT_STICKY
        if (intent == null) startReason = "system_restart"
        recordServiceEvent("vipchat_service_last_start_ms", "started")
        try {
            // startForeground is called again on every start command with a fresh snapshot. A
            // failure here marks the service not running before it stops itself.
            startForeground(NOTIFY_ID, buildNotification(buildNoticeSnapshot()))
        } catch (error: RuntimeException) {
            running = false
            recordServiceEvent("vipchat_service_start_failed_ms", "start_failed")
            handleForegroundFailure(error)
            RecoveryJobScheduler.schedulePeriodic(applicationContext)
            stopSelf()
            return Service.START_NOT_STICKY
        }
        WKIMUtils.getInstance().ensureInitialized()
        // The coordinator reason becomes, for example, "service_started_boot_completed", or
        // "service_started_normal" when there is no recovery_reason extra.
        MessageConnectionCoordinator.initialize(
            applicationContext,
            "service_started_${intent?.getStringExtra("recovery_reason") ?: "normal"}"
        )
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        recordServiceEvent("vipchat_service_last_task_removed_ms", "task_removed")
        MessageConnectionCoordinator.requestConnectionCheck("task_removed")
        // Schedules a recovery job only when the companion sees no running service.
        if (!isRunning) {
            RecoveryJobScheduler.scheduleImmediate(applicationContext, "task_removed")
        }
        super.onTaskRemoved(rootIntent)
    }

    // Records a failed foreground registration and, while the app is in the
    // foreground, retries the start from the main thread.
    private fun handleForegroundFailure(error: RuntimeException) {
        // Posted, so ensureRunning runs after the current lifecycle callback returns, and the
        // foreground check happens at that later moment.
        mainHandler.post {
            if (ForegroundMonitor.isForeground()) {
                ensureRunning(applicationContext, "registration_failed")
            }
        }
        restartPolicy.recordResult(
            SystemClock.elapsedRealtime(),
            error is SecurityException ||
                ConnectionEventLog.classifyException(error) == "foreground_start_not_allowed",
        )
        ConnectionEventLog.recordEvent("service", ConnectionEventLog.classifyException(error), 0L)
        Log.w("VipChatKeepAlive", "foreground registration failed", error)
        getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("vipchat_service_failure_class", error.javaClass.simpleName)
            .apply()
    }

    /**
     * The text follows the four connection states. The delete and content PendingIntents use
     * different request codes, 1 and 0, and open different targets.
     */
    private fun buildNotification(notice: NoticeSnapshot): Notification {
        val text = getString(when (notice.state) {
            ConnectionState.CONNECTED -> R.string.im_connection_connected
            ConnectionState.RECONNECTING -> R.string.im_connection_reconnecting
            ConnectionState.NO_NETWORK -> R.string.im_connection_no_network
            ConnectionState.SESSION_REQUIRED -> R.string.im_connection_session_required
        })
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vipchat)
            .setContentTitle(getString(R.string.im_connection_notification_title))
            .setContentText(text)
            .setCategory("service")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setUsesChronometer(false)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    this,
                    1,
                    Intent(this, MessageRecoveryReceiver::class.java)
                        .setAction("my.vipchat.app.action.MESSAGE_SERVICE_NOTIFICATION_DISMISSED"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, TabActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }

    private fun refreshNotification() {
        updateNotification(true)
    }

    /**
     * With force true, the equality check is bypassed. lastNotice is stored only after notify
     * succeeds, so a failed post is tried again on the next guard tick or listener call.
     */
    private fun updateNotification(force: Boolean) {
        val snapshot = buildNoticeSnapshot()
        if (!force && snapshot == lastNotice) return
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFY_ID, buildNotification(snapshot))
            lastNotice = snapshot
        } catch (error: RuntimeException) {
            Log.w("VipChatKeepAlive", "notification restore failed", error)
        }
    }

    private fun buildNoticeSnapshot(): NoticeSnapshot {
        val nowMs = System.currentTimeMillis()
        // The heartbeat time is multiplied by 1000 to give milliseconds, then validated against
        // the current wall-clock time.
        val rawConfirmedAt = TimeUtils.validTimestamp(WKConnection.getInstance().lastHeartbeatResponseTime * 1000L, nowMs)
        val currentState = MessageConnectionCoordinator.getConnectionState()
        // A CONNECTED state whose confirmation time falls outside TimeUtils' window is shown as
        // RECONNECTING.
        val visibleState = if (
            currentState == ConnectionState.CONNECTED &&
            !TimeUtils.isWithinWindow(
                true,
                rawConfirmedAt,
                nowMs,
            )
        ) {
            ConnectionState.RECONNECTING
        } else {
            currentState
        }
        return NoticeSnapshot(visibleState, rawConfirmedAt)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O. On older versions the builder's low priority and
        // silent flags apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VIPchat 消息连接",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "保持消息连接，确保后台能够及时接收新消息"
                setShowBadge(false)
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }

    /**
     * The timestamp under key is always written. Only the four listed events also reach
     * ConnectionEventLog, so "start_failed" and null do not.
     */
    private fun recordServiceEvent(key: String, event: String?) {
        if (event in setOf("created", "started", "destroyed", "task_removed")) ConnectionEventLog.recordEvent("service", event, 0L)
        getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE).edit()
            .putLong(key, System.currentTimeMillis())
            .apply {
                if (event != null) putString("vipchat_service_event", event)
                    .putLong("vipchat_service_event_ms", System.currentTimeMillis())
            }
            .apply()
    }
}
