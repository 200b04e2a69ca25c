/*
 * Handles voice-call action broadcasts that carry a call_id. The END action ends the call at once.
 * The ACCEPT action accepts it, and goAsync keeps the broadcast alive until the accept callback
 * reports back or 8.5 seconds pass.
 */
package com.chat.uikit.chat.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.voicecall.VoiceCallManager

class VoiceCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callID = intent.getStringExtra("call_id") ?: return
        if (intent.action == "vipchat.voice.END") {
            // Hangs up the call in progress, or declines the one ringing here.
            VoiceCallManager.endCall(callID)
            return
        }
        if (intent.action != "vipchat.voice.ACCEPT") return
        val result = goAsync()
        // The flag makes result.finish run exactly once, whichever of the callback and the timeout
        // comes first.
        val completed = java.util.concurrent.atomic.AtomicBoolean()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) result.finish()
        }
        handler.postDelayed(timeout, 8_500L)
        VoiceCallManager.acceptCall(callID) {
            if (completed.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout)
                result.finish()
            }
        }
    }
}
