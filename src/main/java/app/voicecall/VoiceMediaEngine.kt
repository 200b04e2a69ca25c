/*
 * Runs one WebRTC audio call on a dedicated worker looper. start builds the native library, the
 * audio device module, the peer factory, the peer connection, the local audio track and the audio
 * focus, in that order. Outgoing signaling leaves through the emitter as "signal" events and comes
 * back through handleSignal; the non-initiator side creates offers and the initiator side answers
 * them. WebRTC, SDP and audio-focus callbacks are re-posted to the worker so that their handling
 * runs on that thread. Once markClosed or release sets the disposed flag, no further events reach
 * the emitter, and release frees resources and restores the saved audio mode.
 */
package app.voicecall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * With initiator true, the engine never creates offers and only accepts remote offers; with it
 * false, it only offers and accepts answers. The emitter receives each outgoing payload with an
 * "event" key added.
 */
class VoiceMediaEngine(
  private val context: Context,
  private val worker: Handler,
  private val initiator: Boolean,
  private val emitter: (JSONObject) -> Unit,
) {
  private var peerFactory: PeerConnectionFactory? = null
  private var audioModule: JavaAudioDeviceModule? = null
  private var peerConnection: PeerConnection? = null
  private var audioSource: AudioSource? = null
  private var audioTrack: AudioTrack? = null
  private var audioFocusRequest: AudioFocusRequest? = null
  private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
  /**
   * Set right after the previous mode is saved, so release restores the mode only when start
   * reached the focus stage.
   */
  private var audioModeChanged = false
  private var muted = false
  /**
   * True between a transient focus loss and regaining focus; it is combined with muted to decide
   * whether the track is enabled.
   */
  private var focusSuspended = false
  private var savedAudioMode = AudioManager.MODE_NORMAL
  /**
   * Atomic, so a flag set by markClosed on another thread is seen by the worker's isActive checks.
   */
  private val disposed = AtomicBoolean(false)

  // ICE candidates that arrive before the remote description is set
  private val pendingCandidates = mutableListOf<IceCandidate>()

  /**
   * Must run on the worker looper, and that looper must not be the main looper. Each stage throws
   * CancellationException if the engine was closed in the meantime. Resources built before a
   * failure stay in their fields so that release can still dispose them.
   */
  fun start(config: JSONObject) {
    // check throws IllegalStateException when called from the wrong thread.
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    measureVoiceStage("native_library") {
      PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
      )
    }
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    // The record and playback error callbacks arrive off the worker, so each one posts an "audio"
    // error with a user-facing message.
    val module = measureVoiceStage("audio_module") {
      JavaAudioDeviceModule.builder(context)
        .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
          override fun onWebRtcAudioRecordInitError(error: String) {
            worker.post { reportError("audio", "无法启动麦克风，请检查权限后重试") }
          }
          override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode, error: String) {
            worker.post { reportError("audio", "麦克风启动失败，请重试") }
          }
          override fun onWebRtcAudioRecordError(error: String) {
            worker.post { reportError("audio", "麦克风已中断，请重新拨打") }
          }
        })
        .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
          override fun onWebRtcAudioTrackInitError(error: String) {
            worker.post { reportError("audio", "无法启动通话播放，请重试") }
          }
          override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, error: String) {
            worker.post { reportError("audio", "通话播放启动失败，请重试") }
          }
          override fun onWebRtcAudioTrackError(error: String) {
            worker.post { reportError("audio", "通话播放已中断，请重新拨打") }
          }
        })
        .createAudioDeviceModule()
    }
    audioModule = module
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    val factory = measureVoiceStage("peer_factory") {
      PeerConnectionFactory.builder().setAudioDeviceModule(audioModule).createPeerConnectionFactory()
    }
    peerFactory = factory
    // A missing or empty ice_servers list aborts here, after the factory already exists; release
    // still disposes it.
    val rtcConfig = parseRtcConfig(config) ?: throw IllegalArgumentException("Missing ICE configuration")
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    val peer = measureVoiceStage("peer_connection") {
      peerFactory!!.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        // Local candidates are sent with the same keys that handleSignal reads on the other side.
        override fun onIceCandidate(candidate: IceCandidate) {
          worker.post {
            sendSignal("ice", JSONObject().put("sdp_mid", candidate.sdpMid).put("sdp_mline_index", candidate.sdpMLineIndex).put("candidate", candidate.sdp))
          }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
          worker.post {
            if (isActive()) emitEvent("ice", JSONObject().put("state", state.name))
          }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
      })
    }
    // A null peer aborts start; the factory and module built so far remain for release.
    if (peer == null) throw IllegalStateException("Peer unavailable")
    peerConnection = peer
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    val source = measureVoiceStage("audio_source") {
      peerFactory!!.createAudioSource(MediaConstraints())
    }
    audioSource = source
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    val track = measureVoiceStage("audio_track") {
      peerFactory!!.createAudioTrack("vipchat_audio", audioSource)
    }
    audioTrack = track
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    measureVoiceStage("audio_attach") {
      // addTrack returning null fails the check and aborts start.
      checkNotNull(peerConnection!!.addTrack(audioTrack, listOf("vipchat_voice")))
    }
    val audio = context.getSystemService(AudioManager::class.java)
    check(Looper.myLooper() == worker.looper && worker.looper != Looper.getMainLooper())
    if (!isActive()) throw CancellationException()
    measureVoiceStage("audio_focus") {
      // The mode is saved before switching, and the flag is set at once, so release restores the
      // mode even if the focus request below fails.
      savedAudioMode = audio.mode
      audio.mode = AudioManager.MODE_IN_COMMUNICATION
      audioModeChanged = true
      val listener = AudioManager.OnAudioFocusChangeListener { focus -> postFocusChange(focus) }
      focusListener = listener
      // On API 26 and later, the focus request carries the listener with the worker as its
      // handler; older versions use the deprecated stream-based request.
      val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        ).setOnAudioFocusChangeListener(listener, worker).build()
        audioFocusRequest = request
        audio.requestAudioFocus(request)
      } else {
        @Suppress("DEPRECATION")
        audio.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      }
      // Denied focus throws and aborts start; the communication mode stays in effect until
      // release.
      check(granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
      // The call starts on the earpiece route.
      setSpeakerOn(false)
    }
    emitEvent("ready", JSONObject())
    // The non-initiator sends the first offer right after "ready"; the initiator waits for a
    // remote offer.
    if (!initiator) negotiate(false)
  }

  /**
   * A config without usable ICE servers is ignored and the current configuration is kept.
   */
  fun reconfigure(config: JSONObject) {
    if (!isActive()) return
    parseRtcConfig(config)?.let { peerConnection?.setConfiguration(it) }
  }

  /**
   * In HAVE_LOCAL_OFFER the existing local offer is sent again instead of creating a new one. In
   * STABLE a fresh offer is created, with the IceRestart constraint when requested. In any other
   * signaling state nothing happens.
   */
  fun negotiate(iceRestart: Boolean) {
    if (!isActive()) return
    if (initiator) return
    val connection = peerConnection ?: return
    when {
      connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER ->
        connection.localDescription?.let { current ->
          sendSignal("offer", JSONObject().put("sdp", current.description))
        }
      connection.signalingState() == PeerConnection.SignalingState.STABLE -> {
        val constraints = MediaConstraints()
        if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        // Chain: createOffer succeeds, then setLocalOffer sets the local description, then
        // sendOffer emits it.
        connection.createOffer(createSdpObserver { offer -> setLocalOffer(connection, offer) }, constraints)
      }
    }
  }

  fun handleSignal(kind: String, payload: JSONObject) {
    if (!isActive()) return
    val connection = peerConnection ?: return
    if (kind == "ice") {
      // Missing fields fall back to opt defaults instead of throwing.
      val candidate = IceCandidate(payload.optString("sdp_mid"), payload.optInt("sdp_mline_index"), payload.optString("candidate"))
      if (connection.remoteDescription == null) {
        // Once 100 candidates are buffered, further early candidates are dropped.
        if (pendingCandidates.size < MAX_PENDING_ICE) pendingCandidates.add(candidate)
      } else {
        connection.addIceCandidate(candidate)
      }
      return
    }
    val incomingOffer = kind == "offer"
    if (kind != "answer" && kind != "offer") return
    // Example: a non-initiator gets "offer", so incomingOffer is true and initiator is false; the
    // values differ and the offer is ignored.
    if (incomingOffer != initiator) return
    reportStage(if (incomingOffer) "remote_offer" else "remote_answer")
    // An SDP identical to the current remote description is not applied again. If it is a repeated
    // offer and signaling is stable, the stored local answer is resent.
    if (connection.remoteDescription?.description == payload.optString("sdp")) {
      if (incomingOffer && connection.signalingState() == PeerConnection.SignalingState.STABLE) {
        connection.localDescription?.let { answer ->
          sendSignal("answer", JSONObject().put("sdp", answer.description))
        }
      }
      return
    }
    // getString throws JSONException when the payload has no sdp.
    connection.setRemoteDescription(
      createSdpObserver { onRemoteSet(incomingOffer, connection, it) },
      SessionDescription(
        if (incomingOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
        payload.getString("sdp"),
      ),
    )
  }

  /**
   * The flag is stored even after close. The track is enabled only when it is neither muted nor
   * focus-suspended; for example, unmuting during a transient focus loss leaves it disabled.
   */
  fun setMuted(value: Boolean) {
    muted = value
    if (isActive()) audioTrack?.setEnabled(!muted && !focusSuspended)
  }

  /**
   * On API 31 and later, the built-in speaker is picked from the communication devices. If it is
   * absent or rejected, routing falls back to the default and "route_unavailable" is emitted.
   * Older versions toggle speakerphone directly.
   */
  fun setSpeakerOn(value: Boolean) {
    val audio = context.getSystemService(AudioManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (value) {
        val speaker = audio.availableCommunicationDevices.firstOrNull {
          it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }
        if (speaker == null || !audio.setCommunicationDevice(speaker)) {
          audio.clearCommunicationDevice()
          emitEvent("route_unavailable", JSONObject())
        }
      } else {
        audio.clearCommunicationDevice()
      }
    } else {
      @Suppress("DEPRECATION") audio.isSpeakerphoneOn = value
    }
  }

  /**
   * Marks the engine closed first, so callbacks already posted emit nothing. It then disposes the
   * peer connection, then the track, source and factory, and releases the audio module last.
   */
  fun release() {
    markClosed()
    peerConnection?.dispose(); peerConnection = null
    pendingCandidates.clear()
    audioTrack?.dispose(); audioTrack = null
    audioSource?.dispose(); audioSource = null
    peerFactory?.dispose(); peerFactory = null
    audioModule?.release(); audioModule = null
    val audio = context.getSystemService(AudioManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus is abandoned with the same object type that start used for its request on this API
      // level.
      audioFocusRequest?.let(audio::abandonAudioFocusRequest)
    } else {
      @Suppress("DEPRECATION")
      focusListener?.let(audio::abandonAudioFocus)
    }
    // Routing and mode are restored only if start switched the mode.
    if (audioModeChanged) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice() else @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
      audio.mode = savedAudioMode
      audioModeChanged = false
    }
  }

  /**
   * Only sets the flag; native resources stay alive until release.
   */
  fun markClosed() {
    disposed.set(true)
  }

  /**
   * The set-success callback passes null, so sendOffer uses the offer captured here.
   */
  private fun setLocalOffer(connection: PeerConnection, offer: SessionDescription?) {
    reportStage("offer_created")
    connection.setLocalDescription(createSdpObserver { sendOffer(offer, it) }, offer)
  }

  private fun setLocalAnswer(connection: PeerConnection, answer: SessionDescription?) {
    reportStage("answer_created")
    connection.setLocalDescription(createSdpObserver { sendAnswer(answer, it) }, answer)
  }

  /**
   * The remote description now exists, so buffered candidates can be applied. On the answering
   * side, an answer is created next, which flows through setLocalAnswer and then sendAnswer.
   */
  private fun onRemoteSet(
    incomingOffer: Boolean,
    connection: PeerConnection,
    ignored: SessionDescription?,
  ) {
    pendingCandidates.forEach(connection::addIceCandidate)
    pendingCandidates.clear()
    if (incomingOffer) {
      connection.createAnswer(createSdpObserver { setLocalAnswer(connection, it) }, MediaConstraints())
    }
  }

  private fun sendOffer(offer: SessionDescription?, ignored: SessionDescription?) {
    sendSignal("offer", JSONObject().put("sdp", offer!!.description))
  }

  private fun sendAnswer(answer: SessionDescription?, ignored: SessionDescription?) {
    sendSignal("answer", JSONObject().put("sdp", answer!!.description))
  }

  /**
   * Wraps the payload under "data" with its kind, producing the format handleSignal expects as
   * kind and payload.
   */
  private fun sendSignal(kind: String, payload: JSONObject) {
    emitEvent("signal", JSONObject().put("kind", kind).put("data", payload))
  }

  private fun reportStage(stage: String) {
    emitEvent("stage", JSONObject().put("stage", stage))
  }

  fun reportError(code: String, message: String) {
    emitEvent("error", JSONObject().put("code", code).put("reason", message))
  }

  /**
   * put mutates the caller's payload. The event is dropped entirely when the engine is inactive.
   */
  private fun emitEvent(kind: String, payload: JSONObject) {
    if (isActive()) emitter.invoke(payload.put("event", kind))
  }

  private fun postFocusChange(focus: Int) {
    worker.post { handleFocusChange(focus) }
  }

  /**
   * A transient loss, with or without ducking, disables the track; regaining focus re-enables it
   * unless muted. A permanent loss is reported as an error but leaves the track as it is. Other
   * focus codes are ignored.
   */
  private fun handleFocusChange(focus: Int) {
    if (!isActive()) return
    when (focus) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        focusSuspended = true
        audioTrack?.setEnabled(false)
      }
      AudioManager.AUDIOFOCUS_GAIN -> {
        focusSuspended = false
        audioTrack?.setEnabled(!muted)
      }
      AudioManager.AUDIOFOCUS_LOSS -> reportError("audio", "通话被其他音频中断，请重试")
    }
  }

  /**
   * Both create and set success call the same lambda: create passes the new description and set
   * passes null. Failures are reported as "sdp" errors, which emitEvent drops after close.
   */
  private fun createSdpObserver(success: (SessionDescription?) -> Unit): SdpObserver = object : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
      worker.post { if (isActive()) success(description) }
    }
    override fun onSetSuccess() { worker.post { if (isActive()) success(null) } }
    override fun onCreateFailure(error: String) { worker.post { reportError("sdp", "无法建立语音连接，请重试") } }
    override fun onSetFailure(error: String) { worker.post { reportError("sdp", "语音协商失败，请重新拨打") } }
  }

  /**
   * Each entry needs a "urls" array, or getJSONArray throws. For example, one entry with two URLs
   * yields one IceServer carrying both. Username and credential are optional.
   */
  fun parseRtcConfig(config: JSONObject): PeerConnection.RTCConfiguration? {
    val servers = config.optJSONArray("ice_servers") ?: return null
    val iceServers = (0 until servers.length()).map { index ->
      val item = servers.getJSONObject(index)
      val urlsArray = item.getJSONArray("urls")
      val urls = (0 until urlsArray.length()).map(urlsArray::getString)
      PeerConnection.IceServer.builder(urls)
        .setUsername(item.optString("username"))
        .setPassword(item.optString("credential"))
        .createIceServer()
    }
    if (iceServers.isEmpty()) return null
    return PeerConnection.RTCConfiguration(iceServers).apply {
      // Unified Plan matches the addTrack-based setup in start. Continual gathering keeps
      // producing candidates after the initial gathering.
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
      continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
    }
  }

  private fun isActive(): Boolean = !disposed.get()

  // Logs and reports the start and end of a startup stage with its duration
  private inline fun <T> measureVoiceStage(
    stage: String,
    body: () -> T,
  ): T {
    val started = SystemClock.elapsedRealtime()
    Log.i("VIPchatVoiceMedia", "stage=${stage}_start thread=audio_worker")
    reportStage("${stage}_start")
    // If body throws, only the start stage is logged and reported, and the exception propagates to
    // start's caller.
    return body().also {
      Log.i(
        "VIPchatVoiceMedia",
        "stage=${stage}_ready elapsed_ms=${SystemClock.elapsedRealtime() - started} thread=audio_worker",
      )
      reportStage("${stage}_ready")
    }
  }
}

/**
 * Upper bound on candidates buffered before the remote description is set.
 */
private const val MAX_PENDING_ICE = 100
