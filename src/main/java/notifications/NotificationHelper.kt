/*
 * Builds and posts Android notifications from a Channel spec. buildNotification registers the
 * channel on API 26 and later. It then returns a NotificationCompat.Builder carrying the spec's
 * priority, visibility, vibration and sound, plus an optional title, text and tap intent. Callers
 * must set a small icon, build, and pass the result to postNotification. showTestNotification runs
 * that whole sequence on a fixed high-importance channel. All the functions sit in the companion
 * object named INSTANCE.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.NotificationManager.IMPORTANCE_MIN
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.chat.uikit.TabActivity

import my.vipchat.app.R

abstract class NotificationHelper {

    /**
     * Describes one notification channel. importance is compared against NotificationManager
     * IMPORTANCE_* constants, and null vibrate and sound fall back to no vibration and the default
     * sound.
     */
    data class Channel(
        val channelId: String,
        val name: CharSequence,
        val importance: Int,
        val description: String? = null,
        val lockScreenVisibility: Int = -1,
        val vibrate: LongArray? = null,
        val sound: Uri? = null
    )


    companion object INSTANCE {

        /**
         * 无论哪个api版本有效
         */
        fun cancelNotification(context : Context, notifId: Int) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notifId)
        }

        private fun createChannel(context: Context, spec: Channel) {
            // On Android, recreating an existing channel ID does not change the importance,
            // vibration or sound it already has, so changing those needs a new channelId.
            val channel = NotificationChannel(spec.channelId, spec.name, spec.importance).also {
                it.description = spec.description
                it.vibrationPattern = spec.vibrate
                it.enableVibration(spec.vibrate != null)
                it.lockscreenVisibility = spec.lockScreenVisibility
                // Lights are turned on only for high-importance channels.
                it.enableLights(spec.importance == IMPORTANCE_HIGH)
                it.setShowBadge(true)
                // The sound falls back to the system default, and the channel's current audio
                // attributes are passed along unchanged.
                it.setSound(spec.sound ?: Settings.System.DEFAULT_NOTIFICATION_URI, it.audioAttributes)
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        /**
         * 记住，调用完毕要记得调用NotificationManager。notify
         */
        fun buildNotification(
            context: Context,
            channel : Channel,
            contentTitle : CharSequence? = null,
            contentText : CharSequence?  = null,
            // 点击跳转，点击后消失
            intent : Intent? = null,
            // 高优先级时作为全屏通知
            fullScreen : Boolean  = false) : NotificationCompat.Builder
        {
            // Channels exist only from Android O on; older versions rely on the priority set on
            // the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context, channel)
            }
            val builder = NotificationCompat.Builder(context, channel.channelId).apply {
                setPriority(toNotificationPriority(channel))
                setVisibility(channel.lockScreenVisibility)
                setVibrate(channel.vibrate)
                setSound(channel.sound ?: Settings.System.DEFAULT_NOTIFICATION_URI)
                // When a notification is re-posted under the same ID, it updates silently instead
                // of alerting again.
                setOnlyAlertOnce(true)
            }
            if (!TextUtils.isEmpty(contentTitle)) builder.setContentTitle(contentTitle)
            if (!TextUtils.isEmpty(contentText)) builder.setContentText(contentText)
            if (intent != null) {
                // The request code is the hash of the intent's URI string. Intents with equal URIs
                // share one PendingIntent, which FLAG_UPDATE_CURRENT then refreshes.
                val activity = PendingIntent.getActivity(
                    context, intent.toUri(Intent.URI_INTENT_SCHEME).hashCode(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.setContentIntent(activity)
                    .setAutoCancel(true)
                // Full-screen display needs three things: the caller asked for it, an intent was
                // given, and the channel is IMPORTANCE_HIGH.
                if (fullScreen && IMPORTANCE_HIGH == channel.importance) {
                    builder.setFullScreenIntent(activity, true)
                }
            }
            return builder
        }

        fun postNotification(context: Context, notifId: Int, notification: Notification) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notifId, notification)
        }

        /**
         * Posts on the message channel, the one the reliability screen checks; a tap opens the app.
         */
        fun showTestNotification(context: Context, notifId: Int, title: String, content: String) {
            val channel = Channel("vipchat_message_high_v1", "VIPchat 消息提醒", IMPORTANCE_HIGH)
            val builder = buildNotification(context, channel, title, content, Intent(context, TabActivity::class.java))
            // buildNotification sets no small icon, so it is added here before build.
            postNotification(context, notifId, builder.setSmallIcon(R.drawable.ic_stat_vipchat).build())
        }

        /**
         * Used for the pre-O priority; for example, IMPORTANCE_DEFAULT falls through to
         * PRIORITY_DEFAULT.
         */
        private fun toNotificationPriority(channel: Channel): Int {
            return when (channel.importance) {
                IMPORTANCE_HIGH -> NotificationCompat.PRIORITY_HIGH
                IMPORTANCE_MIN -> NotificationCompat.PRIORITY_MIN
                IMPORTANCE_LOW -> NotificationCompat.PRIORITY_LOW
                else -> NotificationCompat.PRIORITY_DEFAULT
            }
        }

    }

}
