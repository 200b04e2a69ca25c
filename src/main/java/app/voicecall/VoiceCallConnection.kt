/*
 * Runs one voice call against a bound audio service over Messenger IPC. activate waits for the
 * previous call's service binder to die, then starts and binds the service; the handshake goes out
 * once a messenger exists and the connection is active. Outgoing messages carry the call id and a
 * per-instance lease and are sent from one background thread; replies count only when both match.
 * Requests made before the handshake are buffered. Every failure, timeout or disconnect goes
 * through reportError, which closes and calls onFailure at most once.
 */
package app.voicecall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.chat.uikit.chat.call.VoiceCallService

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

internal class VoiceCallConnection(
    private val context: Context,
    private val callID: String,
    private val config: JSONObject,
    private val incoming: Boolean,
    private val peerUID: String,
    private val onEvent: (JSONObject) -> Unit,
    private val onFailure: (String) -> Unit,
    private val serviceClass: Class<*> = VoiceCallService::class.java,
) {
    /**
     * State is changed on the main thread; executor failures and binder-death notices are posted
     * back through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps outgoing sends in the order sendMessage queued them.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Random per instance, so handleReply drops replies meant for another connection that shares
     * this call id.
     */
    private val lease = UUID.randomUUID().toString()
    /**
     * Holds requests made before the handshake, capped at 100 by send; sendHandshake flushes them
     * in order and close clears them.
     */
    private val pendingRequests = ArrayDeque<Pair<Int, JSONObject>>()
    private var serviceMessenger: Messenger? = null
    private var bound = false
    private var ended = false
    private var ready = false
    private var active = false

    private val replyMessenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        handleReply(this@VoiceCallConnection, message)
    })

    /**
     * Armed for 10 s after a successful bind and again after the handshake; it fails the call
     * unless a ready event arrived first.
     */
    private val initTimeout = Runnable { onInitTimeout(this@VoiceCallConnection) }

    private val connection = object : ServiceConnection {
        override fun onBindingDied(name: ComponentName) {
            reportError("通话音频进程已中断，请重新拨打")
        }

        override fun onNullBinding(name: ComponentName) {
            reportError("无法连接通话音频服务")
        }

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // close already ran, so this late connection is released instead of used.
            if (ended) {
                unbindService()
                return
            }
            serviceMessenger = Messenger(binder)
            // The bind timeout ends here; the handshake arms a fresh one.
            handler.removeCallbacks(initTimeout)
            sendMessage(9, JSONObject())
            if (active) sendHandshake()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            reportError("通话音频进程已中断，请重新拨打")
        }
    }

    fun start() {
        if (ended || active) return
        active = true
        if (serviceMessenger != null) sendHandshake()
    }

    /**
     * Config goes out before the buffered requests, and the single-thread executor keeps that
     * order on the wire.
     */
    private fun sendHandshake() {
        sendMessage(1, JSONObject().put("config", config).put("incoming", incoming).put("peer_uid", peerUID))
        handler.postDelayed(initTimeout, 10000L)
        while (pendingRequests.isNotEmpty()) pendingRequests.removeFirst().let { (what, buffered) -> sendMessage(what, buffered) }
    }

    /**
     * Must run on the main thread. Returns false when the wait for the previous release finished
     * at once and the bind then failed synchronously.
     */
    fun activate(active: Boolean): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        this.active = active
        val startedAt = SystemClock.elapsedRealtime()
        awaitPreviousRelease(this, startedAt)
        return !ended
    }

    private fun bindToService() {
        try {
            val intent = Intent(context, serviceClass).putExtra("call_id", callID).putExtra("peer_uid", peerUID)
            // The service is started as a foreground service before binding; a RuntimeException
            // from either call is reported as a failure.
            ContextCompat.startForegroundService(context, intent)
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) reportError("无法连接通话音频服务") else handler.postDelayed(initTimeout, 10000L)
        } catch (e: RuntimeException) {
            reportError("系统未允许启动通话服务，请返回后重试")
        }
    }

    private fun reportError(message: String) {
        if (ended) return
        close()
        onFailure(message)
    }

    private fun sendMessage(what: Int, json: JSONObject) {
        val messenger = serviceMessenger ?: return
        val payload = json.toString()
        // A payload longer than 65536 characters ends the call instead of being sent.
        if (payload.length > 65536) return reportError("通话协商数据无效")
        val message = Message.obtain(null, what)
        message.data = Bundle().apply {
            putString("call_id", callID)
            putString("lease", lease)
            putString("json", payload)
        }
        message.replyTo = replyMessenger
        // The messenger is captured now, so clearing serviceMessenger in close does not stop sends
        // that are already queued.
        executor.execute { deliverMessage(messenger, message, this) }
    }

    private fun unbindService() {
        if (bound) {
            bound = false
            runCatching { context.unbindService(connection) }
        }
    }

    fun close() {
        if (ended) return
        // The binder is published before ended is set, so the next connection's activate waits for
        // this service to die. Message 7 must be queued while serviceMessenger is still set.
        serviceMessenger?.let { messenger ->
            val binder = messenger.binder
            sharedBinder = binder
            executor.execute { linkBinderDeath(binder, this) }
            sendMessage(7, JSONObject())
        }
        ended = true
        handler.removeCallbacks(initTimeout)
        pendingRequests.clear()
        serviceMessenger = null
        unbindService()
        // shutdown still runs the sends and the death link queued above.
        executor.shutdown()
    }

    fun send(what: Int, json: JSONObject) {
        if (ended) return
        when {
            // With 100 requests already buffered, the 101st ends the call.
            serviceMessenger != null && active -> sendMessage(what, json)
            pendingRequests.size < 100 -> pendingRequests.addLast(what to json)
            else -> reportError("通话请求过多，请重新拨打")
        }
    }

    companion object {
        private var sharedBinder: IBinder? = null

        /**
         * Re-checks every 50 ms while the previous binder is alive. For example, if it is still
         * alive on a check 3550 ms after startedAt, the call fails; a missing or dead binder is
         * cleared and binding starts.
         */
        private fun awaitPreviousRelease(connection: VoiceCallConnection, startedAt: Long) {
            if (connection.ended) return
            val binder = sharedBinder
            if (binder == null || !binder.isBinderAlive) {
                sharedBinder = null
                connection.bindToService()
                return
            }
            if (SystemClock.elapsedRealtime() - startedAt > 3500L) {
                connection.reportError("上一通音频仍在释放，请稍后重试")
            } else {
                connection.handler.postDelayed({ awaitPreviousRelease(connection, startedAt) }, 50L)
            }
        }

        private fun handleReply(connection: VoiceCallConnection, message: Message): Boolean {
            val data = message.data
            // Only what 8 on an open connection with a matching call id and lease is accepted;
            // JSON that fails to parse is dropped.
            if (!connection.ended && message.what == 8 && data.getString("call_id") == connection.callID && data.getString("lease") == connection.lease) {
                val event = runCatching { JSONObject(data.getString("json") ?: "{}") }.getOrNull()
                if (event != null) {
                    if (event.optString("event") == "ready") {
                        connection.ready = true
                        connection.handler.removeCallbacks(connection.initTimeout)
                    }
                    connection.onEvent(event)
                }
            }
            // Always returns true, so the reply handler treats every message as consumed.
            return true
        }

        private fun deliverMessage(messenger: Messenger, message: Message, connection: VoiceCallConnection) {
            try {
                // Runs on the executor thread; a failed send is handed back to the main thread and
                // ends the call.
                messenger.send(message)
            } catch (e: RemoteException) {
                connection.handler.post { notifyDisconnected(connection) }
            }
        }

        private fun notifyDisconnected(connection: VoiceCallConnection) {
            if (!connection.ended) connection.reportError("通话音频进程已中断，请重新拨打")
        }

        private fun linkBinderDeath(binder: IBinder, connection: VoiceCallConnection) {
            try {
                // linkToDeath throws RemoteException when the binder is already dead, so
                // sharedBinder is then cleared at once.
                binder.linkToDeath(IBinder.DeathRecipient { onBinderDied(connection, binder) }, 0)
            } catch (e: RemoteException) {
                connection.handler.post { clearSharedBinderOnFailure(binder) }
            }
        }

        private fun onBinderDied(connection: VoiceCallConnection, binder: IBinder) {
            connection.handler.post { clearSharedBinder(binder) }
        }

        private fun clearSharedBinder(binder: IBinder) {
            // The identity check keeps an older death notice from clearing a newer call's binder.
            if (sharedBinder === binder) sharedBinder = null
        }

        private fun clearSharedBinderOnFailure(binder: IBinder) {
            if (sharedBinder === binder) sharedBinder = null
        }

        private fun onInitTimeout(connection: VoiceCallConnection) {
            // A timeout that fires after ready or after close does nothing.
            if (!connection.ended && !connection.ready) connection.reportError("音频初始化超时，请重新拨打")
        }
    }
}
