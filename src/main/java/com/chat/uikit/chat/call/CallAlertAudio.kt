/*
 * Plays the alert for a call. An incoming call gets the default ringtone or a vibration pattern,
 * depending on ringer mode; an outgoing call gets a looping raw sound in communication audio mode.
 * startAlert takes transient audio focus, may switch the audio mode, listens for ringer and
 * interruption-filter changes, and starts playback; stopAlert undoes each of these and clears the
 * stored key. The key is callKey:isIncoming:isVideo. Focus loss, a ringer change or a player error
 * stop the sound but keep the key, so a repeated request for the same alert is not restarted.
 */
package com.chat.uikit.chat.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import app.voicecall.IncomingCallNotifier
import callres.CallSounds

class CallAlertAudio(private val context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var mediaPlayer: MediaPlayer? = null
    private var vibrating = false
    private var interruptionReceiver: BroadcastReceiver? = null
    /**
     * Audio mode to restore on stop; it is set only when an outgoing alert moved the mode to
     * MODE_IN_COMMUNICATION.
     */
    private var savedAudioMode: Int? = null
    /**
     * True only while playback is paused by a transient focus loss, so a later focus gain resumes
     * only a player paused this way.
     */
    private var pausedByFocusLoss = false
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Empty means no alert; otherwise it holds the key of the last request, kept after the sound
     * stops so repeats are ignored.
     */
    private var currentCallKey = ""

    private val focusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Transient losses, ducking included, pause the player instead of stopping it, so
                // the alert can resume when focus comes back.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> {
                    pausedByFocusLoss = true
                    runCatching { mediaPlayer?.pause() }
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    // stopAlert clears the key; putting it back stops a repeated startAlert for
                    // the same call from restarting the sound after a permanent loss.
                    val key = currentCallKey
                    stopAlert()
                    currentCallKey = key
                }

                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (pausedByFocusLoss) {
                        pausedByFocusLoss = false
                        runCatching { mediaPlayer?.start() }
                            .onFailure { stopAlert() }
                    }
                }
            }
        }

    fun startAlert(callKey: String, isIncoming: Boolean, isVideo: Boolean = false): Boolean {
        val alertKey = "$callKey:$isIncoming:$isVideo"
        // For the same key, only report whether it is still playing; after a stop that kept the
        // key, this returns false.
        if (currentCallKey == alertKey) return mediaPlayer?.isPlaying == true
        stopAlert()
        currentCallKey = alertKey
        // Incoming alerts stay silent when alerts are disabled, when the interruption filter is
        // not ALL, or when the ringer is silent. The key is already set, so repeats for this call
        // also return false.
        if (isIncoming && (
                !IncomingCallNotifier.areAlertsEnabled(context) ||
                    context.getSystemService(NotificationManager::class.java).currentInterruptionFilter !=
                    NotificationManager.INTERRUPTION_FILTER_ALL ||
                    audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
                )
        ) {
            return false
        }
        val usage = if (isIncoming) {
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        } else {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return runCatching {
            // On API 26 and up the request object is kept so stopAlert can abandon exactly this
            // request; older versions use the stream-based call and abandon by listener.
            val focus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(
                        focusChangeListener,
                        Handler(Looper.getMainLooper()),
                    )
                    .build()
                audioFocusRequest = request
                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusChangeListener,
                    if (isIncoming) {
                        AudioManager.STREAM_RING
                    } else {
                        AudioManager.STREAM_VOICE_CALL
                    },
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
            // Each early exit calls stopAlert, which wipes the key, and then sets the key again so
            // a duplicate call does not retry the failed request.
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stopAlert()
                currentCallKey = alertKey
                return false
            }
            if (!isIncoming) {
                // No outgoing tone is played while the device is in a phone call (MODE_IN_CALL).
                if (audioManager.mode == AudioManager.MODE_IN_CALL) {
                    stopAlert()
                    currentCallKey = alertKey
                    return false
                }
                // The previous mode is saved only when it is actually changed, so stopAlert
                // restores only a switch made here.
                if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    savedAudioMode = audioManager.mode
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }
            }
            if (isIncoming) {
                val receiver =
                    object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            // Skips the sticky broadcast sent on registration, so only a real
                            // ringer or interruption-filter change stops the ring.
                            if (isInitialStickyBroadcast) return
                            val key = currentCallKey
                            stopAlert()
                            currentCallKey = key
                        }
                    }
                interruptionReceiver = receiver
                val filter = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION).apply {
                    addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
                }
                // The build's androidx.core (1.6.0, the newest its resource tool takes) has no
                // ContextCompat.registerReceiver; the platform calls do its work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }
            }
            if (isIncoming) {
                // Normal ringer mode plays the looping default ringtone and vibrate mode vibrates;
                // any other mode does neither, and the method then returns false.
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    MediaPlayer().apply {
                        mediaPlayer = this
                        setAudioAttributes(attributes)
                        setDataSource(
                            context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        )
                        isLooping = true
                        setOnErrorListener { _, _, _ ->
                            stopAlert()
                            true
                        }
                        prepare()
                        start()
                    }
                }
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    context.getSystemService(Vibrator::class.java)?.let { vibrator ->
                        vibrating = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Waveform of 0 ms wait, 500 ms on and 1000 ms off, repeating from
                            // index 0 until it is cancelled.
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(longArrayOf(0, 500, 1000), 0),
                                attributes,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator.vibrate(longArrayOf(0, 500, 1000), 0)
                        }
                    }
                }
            } else {
                val player = MediaPlayer().apply {
                    mediaPlayer = this
                    setAudioAttributes(attributes)
                    // isVideo picks the raw sound. The descriptor is closed right after
                    // setDataSource, which the MediaPlayer API allows because the player keeps its
                    // own reference.
                    context.resources.openRawResourceFd(
                        if (isVideo) CallSounds.outgoingVideo else CallSounds.outgoingVoice,
                    ).use { descriptor ->
                        setDataSource(
                            descriptor.fileDescriptor,
                            descriptor.startOffset,
                            descriptor.length,
                        )
                    }
                    isLooping = true
                    setOnErrorListener { _, _, _ ->
                        stopAlert()
                        true
                    }
                    prepare()
                    start()
                }
                Log.i(
                    "VIPchatCallAlert",
                    "outgoing_started usage=$usage mode=${audioManager.mode} " +
                        "voice_volume=${audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)} " +
                        "dtmf_volume=${audioManager.getStreamVolume(AudioManager.STREAM_DTMF)}",
                )
                // A delayed diagnostic log of the output route, written only if this same player
                // is still the current one 300 ms later.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (currentCallKey == alertKey && mediaPlayer === player) {
                        runCatching {
                            Log.i(
                                "VIPchatCallAlert",
                                "outgoing_route type=${player.routedDevice?.type ?: -1} " +
                                    "playing=${player.isPlaying} position_ms=${player.currentPosition}",
                            )
                        }
                    }
                }, 300)
            }
            // An incoming alert that only vibrates returns false even while vibrating, because no
            // player exists.
            mediaPlayer?.isPlaying == true
        }.getOrElse {
            // Any exception during setup releases everything, keeps the key and returns false.
            stopAlert()
            currentCallKey = alertKey
            false
        }
    }

    fun stopAlert() {
        // Each step is wrapped on its own, so a player in a bad state is still released and set to
        // null.
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        if (vibrating) {
            context.getSystemService(Vibrator::class.java)?.cancel()
        }
        vibrating = false
        interruptionReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        interruptionReceiver = null
        // The saved mode is restored only if the mode is still MODE_IN_COMMUNICATION, leaving
        // alone any mode set by someone else since.
        savedAudioMode?.let { mode ->
            if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
                runCatching { audioManager.mode = mode }
            }
        }
        savedAudioMode = null
        pausedByFocusLoss = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { request ->
                audioManager.abandonAudioFocusRequest(request)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
        audioFocusRequest = null
        // Cleared last; callers that need deduplication after a stop set it again right after this
        // returns.
        currentCallKey = ""
    }
}
