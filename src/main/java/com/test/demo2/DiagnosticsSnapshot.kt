/*
 * Adds a runtime section to a diagnostics JSON snapshot describing the process's power,
 * importance, memory and keep-alive state. Each call updates the largest observed sleep gap. Power
 * and activity-manager state is re-read at most once per minute into a cached object. The latest
 * process exit record is read at most once per process. The cached state and exit fields are
 * merged into a fresh object, together with values read on every call from ForegroundMonitor,
 * MessageKeepAliveService and the Java heap.
 */
package com.test.demo2

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import java.util.UUID

object DiagnosticsSnapshot {
    /**
     * 7 × 24 × 3 600 000 ms; the upper bound when clamping durations.
     */
    private const val SEVEN_DAYS_MS = 604_800_000L

    /**
     * Created once per process, so it is the same in every snapshot from one run and new after a
     * restart.
     */
    private val processRunId = UUID.randomUUID().toString().replace("-", "")
    /**
     * Clock readings from the previous call, used to measure the sleep gap since then.
     */
    private var lastElapsedMs = SystemClock.elapsedRealtime()
    private var lastUptimeMs = SystemClock.uptimeMillis()
    /**
     * Starts a minute back so the first call samples state at once.
     */
    private var lastSampleMs = -60_000L
    private var maxSleepGapMs = 0L
    private var stateJson = JSONObject()
    private var exitInfoJson = JSONObject()
    private var historyQueried = false

    fun appendRuntime(context: Context, snapshot: JSONObject): JSONObject {
        val elapsedMs = SystemClock.elapsedRealtime()
        val uptimeMs = SystemClock.uptimeMillis()
        // Elapsed time keeps counting during deep sleep while uptime does not, so their difference
        // since the last call is time asleep. For example, elapsed +300 000 and uptime +20 000
        // give a 280 000 ms gap. The gap is clamped to 0..seven days.
        maxSleepGapMs = maxOf(
            maxSleepGapMs,
            (elapsedMs - lastElapsedMs - (uptimeMs - lastUptimeMs)).coerceIn(0, SEVEN_DAYS_MS)
        )
        lastElapsedMs = elapsedMs
        lastUptimeMs = uptimeMs

        if (elapsedMs - lastSampleMs >= 60_000L) {
            lastSampleMs = elapsedMs
            // A new object each sample, so fields that fail to read this time are left out instead
            // of keeping old values.
            stateJson = JSONObject()
            try {
                val powerManager = context.getSystemService(PowerManager::class.java)
                stateJson.put("battery_exempt", powerManager.isIgnoringBatteryOptimizations(context.packageName))
                    .put("idle", powerManager.isDeviceIdleMode)
                    .put("interactive", powerManager.isInteractive)
                val activityManager = context.getSystemService(ActivityManager::class.java)
                val processInfo = ActivityManager.RunningAppProcessInfo()
                // Fills processInfo with this process's importance.
                ActivityManager.getMyMemoryState(processInfo)
                stateJson.put("importance", processInfo.importance)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    stateJson.put("background_restricted", activityManager.isBackgroundRestricted)
                }
                // historyQueried is set before the query, so the exit history is read once per
                // process even if the query throws.
                if (!historyQueried && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    historyQueried = true
                    // Asks for up to ten records for this package, keeps those with the main
                    // process name, and takes the newest. PSS and RSS are clamped to 0..2^30 kB.
                    activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                        .filter { it.processName == context.packageName }
                        .maxByOrNull { it.timestamp }
                        ?.let { exit: ApplicationExitInfo ->
                            exitInfoJson.put("exit_importance", exit.importance)
                                .put("exit_pss_kb", exit.pss.coerceIn(0, 1L shl 30))
                                .put("exit_rss_kb", exit.rss.coerceIn(0, 1L shl 30))
                        }
                }
            } catch (_: RuntimeException) {
                // Fields that could not be read are left out.
            }
        }

        // A string round-trip copy, so the puts below never change the cached stateJson.
        val runtime = JSONObject(stateJson.toString())
        val exitKeys = exitInfoJson.keys()
        while (exitKeys.hasNext()) {
            val key = exitKeys.next()
            runtime.put(key, exitInfoJson.get(key))
        }
        // Index 0 is read as the started count and index 1 as the resumed count.
        val runtimeActivities = ForegroundMonitor.getActivityCounts()
        // sample_age_ms stays within 0..59 999, because reaching a minute triggers a resample that
        // resets it to 0. Used heap is (total - free) / 1024 kB.
        runtime.put("process_run", processRunId)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("started_activities", runtimeActivities[0])
            .put("resumed_activities", runtimeActivities[1])
            .put("service_registered", MessageKeepAliveService.isRunning)
            .put(
                "service_guard_age_ms",
                MessageKeepAliveService.guardAgeMs.coerceIn(-1, SEVEN_DAYS_MS)
            )
            .put("start_source", MessageKeepAliveService.startReason)
            .put("sleep_gap_max_ms", maxSleepGapMs)
            .put("sample_age_ms", (elapsedMs - lastSampleMs).coerceIn(0, SEVEN_DAYS_MS))
            .put(
                "heap_used_kb",
                ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024)
                    .coerceIn(0, 1L shl 30)
            )
        // Mutates and returns the caller's snapshot.
        return snapshot.put("runtime", runtime)
    }
}
