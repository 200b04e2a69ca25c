package app.voicecall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.chat.uikit.chat.call.VoiceCallActionReceiver
import my.vipchat.app.R

/**
 * The call notifications on their own channel: the incoming call, and the ongoing call that
 * VoiceCallService shows in the foreground. Their actions send the call ID to VoiceCallActionReceiver:
 * vipchat.voice.ACCEPT answers the ringing call, vipchat.voice.END declines it or ends the current one.
 */
object IncomingCallNotifier {
    private const val CHANNEL_ID = "vipchat_voice_call_v1"

    /** False when the app's notifications, or its call channel, are turned off. */
    @JvmStatic
    fun areAlertsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        return manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            manager.getNotificationChannel(CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE)
    }

    fun show(context: Context, callID: String, peerUID: String) {
        if (!areAlertsEnabled(context)) return
        context.getSystemService(NotificationManager::class.java)
            .notify(callID.hashCode(), build(context, callID, "$peerUID 邀请你语音通话", "接听" to "vipchat.voice.ACCEPT", "拒绝" to "vipchat.voice.END"))
    }

    fun cancel(context: Context, callID: String) {
        context.getSystemService(NotificationManager::class.java).cancel(callID.hashCode())
    }

    fun ongoing(context: Context, callID: String): Notification = build(context, callID, "语音通话中", "挂断" to "vipchat.voice.END")

    private fun build(context: Context, callID: String, title: String, vararg actions: Pair<String, String>): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "语音通话", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vipchat)
            .setContentTitle(title)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
        for ((label, action) in actions) {
            val intent = Intent(context, VoiceCallActionReceiver::class.java).setAction(action).putExtra("call_id", callID)
            builder.addAction(
                0,
                label,
                PendingIntent.getBroadcast(context, callID.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        return builder.build()
    }
}
