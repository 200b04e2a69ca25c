/*
 * Holds a partial wake lock for connection recovery that expires by itself after 30 seconds. It is
 * acquired at most once every five minutes. Both methods are synchronized on the object, so
 * acquire's checks and field updates never interleave with release.
 */
package com.test.demo2

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock

object RecoveryWakeLock {
    private const val TIMEOUT_MILLIS = 30_000L
    private const val MIN_INTERVAL_MILLIS = 300_000L

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Starts one interval back so the first acquire is not throttled.
     */
    private var lastAcquireMillis = -MIN_INTERVAL_MILLIS

    @Synchronized
    fun acquire(context: Context) {
        val nowMillis = SystemClock.elapsedRealtime()
        if (wakeLock?.isHeld == true) return
        // Only successful acquisitions count toward the interval, because lastAcquireMillis is set
        // after the lock is taken.
        if (nowMillis - lastAcquireMillis < MIN_INTERVAL_MILLIS) return

        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock =
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "VIPchat:connection-recovery"
                ).apply {
                    // Not reference-counted, so one release drops the lock.
                    setReferenceCounted(false)
                    // The lock frees itself after 30 s if release is never called.
                    acquire(TIMEOUT_MILLIS)
                }
            lastAcquireMillis = nowMillis
        } catch (_: RuntimeException) {
            // Failures to acquire the lock are ignored.
        }
    }

    @Synchronized
    fun release() {
        try {
            // Does nothing when no lock exists or it has already timed out.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: RuntimeException) {
            // Failures to release the lock are ignored.
        }
    }
}
