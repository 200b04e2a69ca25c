/*
 * Keeps the messaging connection alive by funnelling network, power, foreground and
 * connection-status events onto one background handler thread. `initialize` registers a
 * default-network callback, a screen and idle broadcast receiver and a connection-status listener,
 * starts the connection, and starts a repeating health report. From there, events pass through
 * `refreshNetworkState`, `maybeRecover` and `requestConnectionCheck`, which may take a recovery
 * wake lock and ask `WKConnection` to check its socket. `getConnectionState` derives one of four
 * states from the token, the session flag, the network and the connection health.
 * `publishConnectionHealth` stores that state and notifies the registered listeners on the main
 * thread.
 */
package com.test.demo2

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import app.net.ConnectionEventLog
import com.chat.base.config.AppConfig
import com.chat.base.config.WKSharedPreferencesUtil
import com.chat.uikit.UIKitConfig
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.message.WKConnection
import com.lorvevan.wukongim.message.timer.TimerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object MessageConnectionCoordinator {
    enum class ConnectionState { CONNECTED, RECONNECTING, NO_NETWORK, SESSION_REQUIRED }

    /**
     * Both callbacks come from `WKConnection` and post to `workHandler`, so they change
     * coordinator state on the same thread as every other event.
     */
    class ConnectionRecoveryObserver : WKConnection.RecoveryObserver {
        override fun onRecovery(reason: String, generation: Long) {
            val uid = AppConfig.getInstance().uid
            workHandler.post {
                // The uid is captured before posting. If the account changed before the post runs,
                // the recovery belongs to the old account and is dropped. It is also dropped once
                // status 2 has set sessionEnded.
                if (uid != AppConfig.getInstance().uid || sessionEnded) return@post
                appContext?.let { RecoveryWakeLock.acquire(it) }
                // Picks the first listed substring found in `reason`, in list order, so the stored
                // value comes from a fixed set. For example, "heartbeat_stale after 3 misses"
                // becomes "heartbeat_stale", and a reason matching nothing becomes "other".
                val recovery = listOf(
                    "heartbeat_stale", "connecting_timeout", "network_switched", "network_restored",
                    "socket_unavailable", "socket_failed", "address_failed", "heartbeat_write_failed",
                ).firstOrNull { reason.contains(it) } ?: "other"
                ConnectionEventLog.recordEvent("recovery", recovery, generation)
                // The health check later reads these two preferences back as `last_recovery_ms`
                // and `recovery_reason`.
                WKSharedPreferencesUtil.getInstance().putLong("vipchat_last_forced_recovery_ms", System.currentTimeMillis())
                WKSharedPreferencesUtil.getInstance().putString("vipchat_last_recovery_reason", recovery)
                publishConnectionHealth()
            }
        }

        override fun onHealthChanged() {
            workHandler.post {
                // The wake lock is released only when the connection reports healthy; a change to
                // unhealthy leaves any held lock in place until a later healthy report or status
                // 2.
                if (WKConnection.getInstance().isConnectionHealthy()) RecoveryWakeLock.release()
                publishConnectionHealth()
            }
        }
    }

    /**
     * This single started thread serialises all coordinator work, which is why the plain var
     * fields below need no locking; nothing here quits it.
     */
    private val workerThread = HandlerThread("VipChatConnectionControl").apply { start() }
    private val workHandler = Handler(workerThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while a listener refresh is queued on the main thread, so a burst of publishes results
     * in one post.
     */
    private val refreshPending = AtomicBoolean(false)
    /**
     * Keyed by a caller-chosen string; adding under an existing key replaces the earlier listener.
     */
    private val listeners = ConcurrentHashMap<String, (ConnectionState) -> Unit>()

    private var appContext: Context? = null
    private var connectivityManager: ConnectivityManager? = null
    @Volatile
    private var foreground = false
    @Volatile
    private var networkAvailable = false
    @Volatile
    private var networkValidated = false
    /**
     * Holds the last network that had internet; it is kept when the network is lost, so a later
     * restore onto a different network still counts as a switch.
     */
    private var lastNetwork: Network? = null
    private var networkCallbackRegistered = false
    private var connectionListenerRegistered = false
    private var healthCheckStarted = false
    @Volatile
    private var sessionEnded = false
    @Volatile
    private var connectionStatus = 0
    private var screenReceiverRegistered = false
    /**
     * Has the form "uid:tokenHash"; a new value clears `sessionEnded` and the cached status.
     */
    private var accountKey = ""
    /**
     * Process exit history is read at most once per process.
     */
    private var exitInfoChecked = false
    private var lastExitReason = 0
    private var lastExitMs = 0L

    @JvmStatic
    fun initialize(context: Context, reason: String) {
        // Each public entry point re-posts itself when called off the worker thread, so state
        // changes happen in one order. The application context is taken before posting, so the
        // post does not hold an Activity.
        if (Looper.myLooper() != workHandler.looper) {
            workHandler.post { initialize(context.applicationContext, reason) }
            return
        }
        appContext = context.applicationContext
        foreground = ForegroundMonitor.isForeground()
        // `getHistoricalProcessExitReasons` needs API 30. It fetches up to 10 records, keeps those
        // for this package's process name, and takes the newest.
        if (!exitInfoChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            exitInfoChecked = true
            try {
                val latest = (context.getSystemService(ActivityManager::class.java)
                    .getHistoricalProcessExitReasons(context.packageName, 0, 10))
                    .filter { it.processName == context.packageName }
                    .maxByOrNull { it.timestamp }
                if (latest != null) {
                    lastExitReason = latest.reason
                    lastExitMs = latest.timestamp
                    val key = "vipchat_exit_event_${AppConfig.getInstance().uid}"
                    val prefs = context.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)
                    // The per-uid stored timestamp logs each exit once across launches. With 1000
                    // stored and a latest exit at 1500, the exit is logged and 1500 is stored; the
                    // next launch sees 1500, which is not greater than 1500, and skips it.
                    if (latest.timestamp > prefs.getLong(key, 0L)) {
                        ConnectionEventLog.recordProcessExit(latest.reason, latest.timestamp)
                        prefs.edit().putLong(key, latest.timestamp).apply()
                    }
                }
            } catch (_: RuntimeException) {
            }
        }
        // The key changes when the uid or the token's hash changes. That lets a new login connect
        // again after status 2 ended the old session. An empty uid leaves the key and state
        // untouched.
        val nextAccountKey = "${AppConfig.getInstance().uid}:${AppConfig.getInstance().token.hashCode()}"
        if (!TextUtils.isEmpty(AppConfig.getInstance().uid) && nextAccountKey != accountKey) {
            accountKey = nextAccountKey
            sessionEnded = false
            connectionStatus = 0
        }
        // Each registration helper guards itself with a flag, so repeated `initialize` calls only
        // repeat the connection start and the checks. `registerNetworkCallback` must run before
        // `refreshNetworkState`, which returns early until `connectivityManager` is set.
        registerNetworkCallback()
        registerScreenReceiver()
        registerListeners()
        if (!sessionEnded && !TextUtils.isEmpty(AppConfig.getInstance().token)) {
            UIKitConfig.getInstance().startConnection()
        }
        // Runs before `requestConnectionCheck` so that `maybeRecover` reads a current
        // `networkAvailable`.
        refreshNetworkState()
        // The task resets `healthCheckStarted` itself when the token is empty, so a later
        // `initialize` starts it again.
        if (!healthCheckStarted) {
            healthCheckStarted = true
            workHandler.post(healthCheckTask)
        }
        requestConnectionCheck(reason)
    }

    @JvmStatic
    fun setForeground(isForeground: Boolean) {
        if (Looper.myLooper() != workHandler.looper) {
            workHandler.post { setForeground(isForeground) }
            return
        }
        // Going to the background only records the flag; coming to the foreground also refreshes
        // the network, requests a check and republishes.
        foreground = isForeground
        if (isForeground) {
            refreshNetworkState()
            requestConnectionCheck("app_foreground")
            publishConnectionHealth()
        }
    }

    @JvmStatic
    fun requestConnectionCheck(reason: String) {
        if (Looper.myLooper() != workHandler.looper) {
            workHandler.post { requestConnectionCheck(reason) }
            return
        }
        if (!TextUtils.isEmpty(AppConfig.getInstance().token) && !sessionEnded) {
            // Never forces recovery here; force is passed only from network switches in
            // `refreshNetworkState`.
            maybeRecover(false)
            WKConnection.getInstance().requestConnectionCheck(reason, false)
        }
    }

    /**
     * Reacts to screen-on, user-present and idle-mode changes. For an idle-mode change,
     * `isDeviceIdleMode != false` is true when the device entered idle or `powerManager` is null.
     * Only leaving idle goes on to the check.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            workHandler.post {
                if (TextUtils.isEmpty(AppConfig.getInstance().token) || sessionEnded) return@post
                refreshNetworkState()
                val powerManager = context.getSystemService(PowerManager::class.java)
                if (intent?.action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED &&
                    powerManager?.isDeviceIdleMode != false
                ) return@post
                requestConnectionCheck("device_awake")
                publishConnectionHealth()
            }
        }
    }

    /**
     * Every callback ignores its arguments and re-reads the active network, so
     * `refreshNetworkState` alone decides whether the network was restored, switched or lost.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            workHandler.post { refreshNetworkState() }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            workHandler.post { refreshNetworkState() }
        }

        override fun onLost(network: Network) {
            workHandler.post { refreshNetworkState() }
        }
    }

    /**
     * Repeats every 60 s on the worker thread while a token exists; with no token, it publishes
     * once and stops rescheduling.
     */
    private val healthCheckTask = object : Runnable {
        override fun run() {
            if (TextUtils.isEmpty(AppConfig.getInstance().token)) {
                healthCheckStarted = false
                publishConnectionHealth()
                return
            }
            appContext?.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)?.edit()
                ?.putLong("vipchat_last_health_check_ms", System.currentTimeMillis())?.apply()
            publishConnectionHealth()
            if (!TextUtils.isEmpty(AppConfig.getInstance().token)) {
                val prefs = appContext?.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)
                val lastRecoveryReason = prefs?.getString("vipchat_last_recovery_reason", "") ?: ""
                // `appContext` is non-null here because this task is first posted from
                // `initialize` after `appContext` is assigned.
                DiagnosticsReporter.sendDiagnostics(
                    DiagnosticsSnapshot.appendRuntime(
                        appContext!!,
                        JSONObject()
                            .put("version", "4.37")
                            .put("state", getConnectionState().name)
                            .put("network", networkAvailable)
                            .put("validated", networkValidated)
                            .put("foreground", foreground)
                            .put("service_running", MessageKeepAliveService.isRunning)
                            .put("service_state", MessageKeepAliveService.serviceState)
                            .put("service_event", prefs?.getString("vipchat_service_event", "") ?: "")
                            .put("service_event_ms", prefs?.getLong("vipchat_service_event_ms", 0L) ?: 0L)
                            .put("connection_generation", WKConnection.getInstance().getConnectionGeneration())
                            .put("attempt", WKConnection.getInstance().getAttemptDiagnostics())
                            .put("heartbeat_tick_ms", WKConnection.getInstance().getLastHeartbeatTickMS())
                            .put("heartbeat_write_ms", WKConnection.getInstance().getLastHeartbeatWriteMS())
                            .put("timer_queue_depth", TimerManager.getInstance().getWorkQueueDepth())
                            .put("timer_skipped", TimerManager.getInstance().getSkippedDispatches())
                            .put("heartbeat_lag_ms", TimerManager.getInstance().getHeartbeatLagMS())
                            .put("last_exit_reason", lastExitReason)
                            .put("last_exit_ms", lastExitMs)
                            .put("heartbeat_stale", WKConnection.getInstance().isHeartbeatStale())
                            .put("last_pong_ms", WKConnection.getInstance().getLastHeartbeatResponseTime() * 1_000L)
                            .put("last_recovery_ms", prefs?.getLong("vipchat_last_forced_recovery_ms", 0L) ?: 0L)
                            .put(
                                "recovery_reason",
                                lastRecoveryReason.takeIf {
                                    // Only known recovery reasons are reported; "other", an empty
                                    // value or any unlisted string is sent as "".
                                    it in listOf(
                                        "heartbeat_stale", "connecting_timeout", "network_switched",
                                        "network_restored", "socket_unavailable", "socket_failed",
                                        "address_failed", "heartbeat_write_failed",
                                    )
                                } ?: "",
                            )
                            .put("retry_attempt", WKConnection.getInstance().getRetryAttempt()),
                    ),
                )
            }
            // The delay is counted from the end of each run, so the intervals are 60 s plus the
            // run time.
            workHandler.postDelayed(this, 60_000L)
        }
    }

    // Statuses 1 and 6 both count as connected.
    @JvmStatic
    fun isConnectedAuthenticated(): Boolean =
        WKConnection.getInstance().hasAuthenticatedConnection() &&
            (connectionStatus == 1 || connectionStatus == 6)

    /**
     * Checks run in precedence order. With no token and no network, the state is SESSION_REQUIRED;
     * with no network, the state is NO_NETWORK even if `WKConnection` reports healthy.
     */
    fun getConnectionState(): ConnectionState = when {
        TextUtils.isEmpty(AppConfig.getInstance().token) || sessionEnded ->
            ConnectionState.SESSION_REQUIRED

        !networkAvailable -> ConnectionState.NO_NETWORK
        WKConnection.getInstance().isConnectionHealthy() -> ConnectionState.CONNECTED
        else -> ConnectionState.RECONNECTING
    }

    /**
     * The first notification is posted to the main thread; `notifyListener` skips it if the key
     * was removed or replaced before the post runs.
     */
    fun addListener(key: String, listener: (ConnectionState) -> Unit) {
        listeners[key] = listener
        mainHandler.post { notifyListener(key, listener) }
    }

    fun removeListener(key: String) {
        listeners.remove(key)
    }

    /**
     * The generation is captured when the status arrives. The posted handler drops the status if a
     * newer connection generation started meanwhile, so a late status from an old socket cannot
     * overwrite `connectionStatus`.
     */
    private fun registerListeners() {
        if (connectionListenerRegistered) return
        WKIM.getInstance().connectionManager.addOnConnectionStatusListener(
            "vipchat_connection_coordinator",
            { status, reason ->
                val connectionGeneration = WKConnection.getInstance().connectionGeneration
                workHandler.post {
                    if (connectionGeneration == WKConnection.getInstance().connectionGeneration) {
                        onConnectionStatusChanged(status, reason)
                    }
                }
            },
        )
        WKConnection.getInstance().setRecoveryObserver(ConnectionRecoveryObserver())
        connectionListenerRegistered = true
    }

    /**
     * If registration throws, the flag stays false, so the next `initialize` retries.
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        val context = appContext ?: return
        connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (error: RuntimeException) {
            Log.w("VipChatConnection", "register network callback failed", error)
        }
    }

    private fun registerScreenReceiver() {
        if (screenReceiverRegistered) return
        val context = appContext ?: return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        // From Android 13, runtime receivers must declare an export flag; this one is registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(powerReceiver, filter)
        }
        screenReceiverRegistered = true
    }

    /**
     * Example: with A as `lastNetwork`, no network flagged, and B now available, `restored` and
     * `switched` are both true, so recovery is forced. On the first network ever, `restored` is
     * true but `lastNetwork` is null, so recovery is not forced. A loss sets only `lost`.
     */
    private fun refreshNetworkState() {
        val manager = connectivityManager ?: return
        val currentNetwork = manager.activeNetwork
        val capabilities = currentNetwork?.let { manager.getNetworkCapabilities(it) }
        val available = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        networkValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        // These must be computed before `networkAvailable` and `lastNetwork` are overwritten
        // below.
        val restored = !networkAvailable && available
        val switched = available && lastNetwork != null && lastNetwork != currentNetwork
        val lost = networkAvailable && !available
        val switchedFromNetwork = lastNetwork != null && (restored || switched)
        networkAvailable = available
        if (available) lastNetwork = currentNetwork
        if (restored || switched || lost) {
            maybeRecover(switchedFromNetwork)
            WKConnection.getInstance().requestConnectionCheck("network_event", switchedFromNetwork)
            publishConnectionHealth()
        }
    }

    /**
     * This only takes the wake lock when `ConditionUtils.canProceed` accepts the four inputs; both
     * callers follow it with a connection check that does the actual work.
     */
    private fun maybeRecover(force: Boolean) {
        if (ConditionUtils.canProceed(
                !TextUtils.isEmpty(AppConfig.getInstance().token) && !sessionEnded,
                networkAvailable,
                WKConnection.getInstance().isConnectionHealthy(),
                force,
            )
        ) {
            appContext?.let { RecoveryWakeLock.acquire(it) }
        }
    }

    /**
     * The identity check skips a listener that was removed or replaced after this post was queued.
     */
    private fun notifyListener(key: String, listener: (ConnectionState) -> Unit) {
        if (listeners[key] === listener) {
            listener.invoke(getConnectionState())
        }
    }

    /**
     * The state name is stored on the calling thread. The main-thread post re-reads the state when
     * it runs, so one coalesced post delivers the latest state.
     */
    private fun publishConnectionHealth() {
        val currentState = getConnectionState()
        appContext?.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)?.edit()?.putString("vipchat_connection_health", currentState.name)?.apply()
        if (refreshPending.compareAndSet(false, true)) {
            mainHandler.post {
                // The flag is cleared before reading the state, so a publish that arrives during
                // delivery queues another post.
                refreshPending.set(false)
                val renderedState = getConnectionState()
                listeners.forEach { (key, listener) ->
                    if (listeners[key] === listener) {
                        listener.invoke(renderedState)
                    }
                }
            }
        }
    }

    private fun onConnectionStatusChanged(status: Int, reason: String) {
        // An event is logged only when the status changes and is one of the mapped values. Other
        // statuses and repeated statuses are still stored and published below.
        if (connectionStatus != status) {
            when (status) {
                1, 6 -> "connected"
                0 -> "disconnected"
                5 -> "no_network"
                else -> null
            }?.let {
                ConnectionEventLog.recordEvent(
                    "connection",
                    it,
                    WKConnection.getInstance().connectionGeneration,
                )
            }
        }
        connectionStatus = status
        WKSharedPreferencesUtil.getInstance().putInt("vipchat_last_connection_status", status)
        WKSharedPreferencesUtil.getInstance().putLong("vipchat_last_connection_status_at_ms", System.currentTimeMillis())
        Log.i("VipChatConnection", "status=$status reason=$reason")
        // Status 2 ends the session until the account key changes.
        if (status == 2) {
            // With `sessionEnded` set, recovery callbacks, checks, power events and `maybeRecover`
            // do nothing, and the state reads SESSION_REQUIRED until the account key changes.
            RecoveryWakeLock.release()
            sessionEnded = true
        }
        publishConnectionHealth()
    }
}
