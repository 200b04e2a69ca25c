package com.chat.uikit.chat.call

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import app.voicecall.IncomingCallNotifier
import app.voicecall.VoiceMediaEngine
import org.json.JSONObject

/**
 * The bound foreground service that VoiceCallConnection speaks to by Messenger, in the call's own
 * process. Requests carry call_id, lease and json: 9 attaches the client (its reply messenger),
 * 1 is the handshake (config, incoming) that starts a VoiceMediaEngine on the worker looper,
 * SIGNAL hands the engine a peer signal (kind, data), MUTE and SPEAKER the call bar's switches (on)
 * and 7 releases it. Every engine event goes back as 8 with the attached call_id and lease.
 */
class VoiceCallService : Service() {
    private val worker = HandlerThread("audio_worker").apply { start() }
    private val workerHandler = Handler(worker.looper)
    private var engine: VoiceMediaEngine? = null
    private var client: Messenger? = null
    private var callID = ""
    private var lease = ""
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        onRequest(message)
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFY_ID, IncomingCallNotifier.ongoing(this, intent?.getStringExtra("call_id").orEmpty()))
        return START_NOT_STICKY
    }

    private fun onRequest(message: Message) {
        val json = JSONObject(message.data.getString("json") ?: "{}")
        when (message.what) {
            9 -> {
                client = message.replyTo
                callID = message.data.getString("call_id").orEmpty()
                lease = message.data.getString("lease").orEmpty()
            }
            1 -> {
                val started = VoiceMediaEngine(this, workerHandler, !json.optBoolean("incoming"), ::reply)
                engine = started
                workerHandler.post {
                    runCatching { started.start(json.getJSONObject("config")) }
                        .onFailure { started.reportError("start", "语音通话启动失败，请重新拨打") }
                }
            }
            SIGNAL -> workerHandler.post { engine?.handleSignal(json.getString("kind"), json.getJSONObject("data")) }
            MUTE -> workerHandler.post { engine?.setMuted(json.getBoolean("on")) }
            SPEAKER -> workerHandler.post { engine?.setSpeakerOn(json.getBoolean("on")) }
            7 -> {
                engine?.markClosed()
                workerHandler.post {
                    engine?.release()
                    stopSelf()
                }
            }
        }
    }

    /** Runs on the worker looper, where the engine emits. */
    private fun reply(event: JSONObject) {
        val message = Message.obtain(null, 8)
        message.data = Bundle().apply {
            putString("call_id", callID)
            putString("lease", lease)
            putString("json", event.toString())
        }
        runCatching { client?.send(message) }
    }

    override fun onDestroy() {
        worker.quitSafely()
        super.onDestroy()
        // The process ends with the call, so the binder that VoiceCallConnection keeps after close
        // dies and the next call can bind.
        Process.killProcess(Process.myPid())
    }

    companion object {
        /** A peer signal for the engine: {"kind", "data"}. */
        const val SIGNAL = 2
        const val MUTE = 3
        const val SPEAKER = 4
        private const val NOTIFY_ID = 7301
    }
}
