/*
 * Restarts message recovery when a broadcast arrives. Without a stored token it cancels all
 * recovery jobs and stops. Otherwise it turns the action into a reason, reschedules the periodic
 * job, initializes the messaging stack and coordinator, and asks for the keep-alive service under
 * that reason.
 */
package com.test.demo2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.chat.base.config.AppConfig
import com.chat.uikit.chat.manager.WKIMUtils

class MessageRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (TextUtils.isEmpty(AppConfig.getInstance().token)) {
            Log.i("VipChatRecoveryRx", "skip ${intent?.action}: no signed-in session")
            RecoveryJobScheduler.cancelAll(context.applicationContext)
            return
        }
        // Any other action becomes "receiver_" plus the action, and a null intent gives
        // "receiver_unknown".
        val reason = when (intent?.action) {
            "android.intent.action.MY_PACKAGE_REPLACED" -> "package_replaced"
            "android.intent.action.BOOT_COMPLETED" -> "boot_completed"
            "my.vipchat.app.action.MESSAGE_SERVICE_NOTIFICATION_DISMISSED" -> "notification_dismissed"
            else -> "receiver_${intent?.action ?: "unknown"}"
        }
        RecoveryJobScheduler.schedulePeriodic(context.applicationContext)
        WKIMUtils.getInstance().ensureInitialized()
        MessageConnectionCoordinator.initialize(context.applicationContext, reason)
        MessageKeepAliveService.KeepAliveController
            .startKeepAliveService(context.applicationContext, reason)
    }
}
