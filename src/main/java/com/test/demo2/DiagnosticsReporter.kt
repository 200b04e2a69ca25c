/*
 * Uploads a JSON diagnostics snapshot, with pending connection events attached, to the server.
 * Uploads are throttled to one attempt per minute, with at most one in flight. sendDiagnostics
 * checks the throttle and its preconditions, then enqueues an OkHttp call. DiagnosticsCallback
 * clears the in-flight flag when that call ends. Events are removed from ConnectionEventLog only
 * when the server replies with a successful status and a JSON body whose ok field is true.
 */
package com.test.demo2

import android.os.SystemClock
import com.chat.base.config.ApiBaseUrlHolder
import com.chat.base.config.AppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import app.net.ConnectionEventLog
import java.io.IOException
import java.util.concurrent.TimeUnit

object DiagnosticsReporter {
    /**
     * Minimum gap between upload attempts, measured on the elapsed-realtime clock.
     */
    private const val RETRY_INTERVAL_MILLIS = 60_000L

    @Volatile
    private var inFlight = false
    /**
     * Starts one interval in the past so the first call is not throttled: at elapsed time 10 000
     * ms, 10 000 - (-60 000) = 70 000, which is at least 60 000.
     */
    private var lastAttemptMillis = -RETRY_INTERVAL_MILLIS

    private fun markIdle() {
        inFlight = false
    }

    /**
     * Short timeouts and no retries or redirects, so each call ends within seconds and the request
     * carrying the token is not re-sent elsewhere.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun sendDiagnostics(snapshot: JSONObject) {
        val nowMillis = SystemClock.elapsedRealtime()
        val token = AppConfig.getInstance().token
        val baseUrl = ApiBaseUrlHolder.baseUrl
        // The attempt time is recorded even when the upload later fails, so a failed upload is
        // also not retried for a minute.
        if (inFlight || nowMillis - lastAttemptMillis < RETRY_INTERVAL_MILLIS) return
        // Requires a non-empty token and an https base URL.
        if (token.isNullOrEmpty() || !baseUrl!!.startsWith("https://")) return

        lastAttemptMillis = nowMillis
        inFlight = true
        try {
            val userId = AppConfig.getInstance().uid
            val events = ConnectionEventLog.getPendingEvents(userId)
            // Adds the events to the caller's snapshot object. The same array goes to the
            // callback, so only the events that were sent are acknowledged.
            snapshot.put("events", events)
            val body = snapshot.toString()
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/user/connection-diagnostics")
                .header("token", token)
                .header("Cache-Control", "no-store")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).enqueue(DiagnosticsCallback(userId, events))
        } catch (_: Exception) {
            // Clears the flag when building or enqueuing the request throws, so later calls are
            // not blocked for good; the attempt time stays set.
            markIdle()
        }
    }

    /**
     * Keeps the user id and the sent events so the response can acknowledge exactly that batch.
     */
    private class DiagnosticsCallback(
        private val userId: String,
        private val events: JSONArray
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            markIdle()
        }

        override fun onResponse(call: Call, response: Response) {
            val acknowledged = try {
                // A missing body is parsed as an empty object, whose ok defaults to false.
                response.isSuccessful &&
                    JSONObject(response.body?.string() ?: "{}").optBoolean("ok", false)
            } catch (_: Exception) {
                // A failed or malformed response leaves the events pending.
                false
            }
            if (acknowledged) {
                ConnectionEventLog.removeAcknowledged(userId, events)
            }
            // Closing releases the connection. markIdle runs last, so a new upload cannot start
            // before acknowledged events are removed.
            response.close()
            markIdle()
        }
    }
}
