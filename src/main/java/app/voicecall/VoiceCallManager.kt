package app.voicecall

import app.net.ISGRequestCallback
import appcontext.AppContextHolder
import com.chat.base.base.WKBaseModel
import com.chat.uikit.chat.call.CallAlertAudio
import com.chat.uikit.chat.call.CallPresentation
import com.chat.uikit.chat.call.VoiceCallService
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.WKIMApplication
import com.lorvevan.wukongim.entity.WKChannel
import com.lorvevan.wukongim.entity.WKMsg
import com.lorvevan.wukongim.msgmodel.WKMessageContent
import events.EventBus
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import com.alibaba.fastjson.JSONObject as ApiJson

/**
 * Keeps the one current voice call, on the main thread, and joins its parts: the server's call
 * record (invite, accept, end; invite and accept hand out the ice servers), the signalling with
 * the peer as IM messages of SIGNAL_TYPE ({"call_id", "kind", "data"}: invite, accept, end, and the
 * engine's offer, answer and ice), the audio service through VoiceCallConnection, the ring or
 * outgoing tone, the incoming notification and the call bar's CallPresentation.
 * The callee's engine makes the offer; the caller's engine, started once the callee accepts,
 * answers it.
 */
object VoiceCallManager : WKBaseModel() {
    const val SIGNAL_TYPE = 20

    /** The IM message body of a call signal. */
    class Signal(var json: JSONObject = JSONObject()) : WKMessageContent() {
        init {
            type = SIGNAL_TYPE
        }

        override fun encodeMsg() = json

        override fun decodeMsg(jsonObject: JSONObject) = apply { json = jsonObject }
    }

    interface CallApi {
        @POST("calls")
        fun invite(@Body body: ApiJson): Observable<ApiJson>

        @POST("calls/{callID}/accept")
        fun accept(@Path("callID") callID: String): Observable<ApiJson>

        @POST("calls/{callID}/end")
        fun end(@Path("callID") callID: String): Observable<ApiJson>
    }

    /** The state is ringing or dialing, then connecting, connected, and ended; each change redraws the call bar. */
    private class Call(var id: String, val peer: String, val incoming: Boolean) {
        var state = if (incoming) "ringing" else "dialing"
            set(value) {
                field = value
                changed()
            }
        var error: String? = null

        /** The call bar's audio switches by their VoiceCallService code (MUTE, SPEAKER). */
        val audio = mutableMapOf<Int, Boolean>()
        val alert = CallAlertAudio(AppContextHolder.getInstance().context)
        var connection: VoiceCallConnection? = null
    }

    private var call: Call? = null
        set(value) {
            field = value
            changed()
        }

    /** The peer of the call on the bar, of the last call once it has ended; null before the first call. */
    val peer: String? get() = call?.peer

    private val api get() = createService(CallApi::class.java)

    /** True for the call in progress (placed or answered), not for one still ringing here. */
    fun isCurrentCall(callID: String): Boolean =
        call?.let { it.id == callID && it.state != "ringing" && it.state != "ended" } == true

    /** The composer's voice_call tool: calls the user of the chat's channel. */
    fun startCall(channel: WKChannel) {
        if (inCall()) return
        val placed = Call("", channel.channelID, false)
        call = placed
        request(api.invite(ApiJson().fluentPut("peer_uid", placed.peer)), callback(placed) { result ->
            placed.id = result.getString("call_id")
            signal(placed, "invite", JSONObject())
            placed.alert.startAlert(placed.id, false)
            // Bound now and started once the peer accepts.
            placed.connection = connect(placed, result).apply { activate(false) }
        })
    }

    /** Answers the ringing call with this ID; done runs once that has succeeded or failed. */
    fun acceptCall(callID: String, done: () -> Unit) {
        val ringing = call?.takeIf { it.id == callID && it.state == "ringing" } ?: return done()
        request(api.accept(callID), callback(ringing, done) { result ->
            stopAlerts(ringing)
            ringing.state = "connecting"
            signal(ringing, "accept", JSONObject())
            ringing.connection = connect(ringing, result).apply { activate(true) }
        })
    }

    /** The call bar's answer to the call ringing here. */
    fun answerCall() {
        call?.let { acceptCall(it.id) {} }
    }

    /** The call bar's mute or speaker switch, handed on to the engine in the audio service. */
    fun setAudio(what: Int, on: Boolean) {
        val current = call ?: return
        current.audio[what] = on
        current.connection?.send(what, JSONObject().put("on", on))
        changed()
    }

    fun isAudioOn(what: Int) = call?.audio?.get(what) == true

    /** Hangs up, cancels or declines the call, or only the call with this ID when one is given. */
    @JvmOverloads
    fun endCall(callID: String? = null) {
        call?.takeIf { callID == null || it.id == callID }?.let { hangUp(it) }
    }

    /** The call bar's state, of the last call once it has ended; named plainly for Java callers. */
    @JvmName("presentation")
    internal fun presentation(): CallPresentation {
        val current = call ?: return CallPresentation.forState("", false, false, null, "")
        val status = when (current.state) {
            "ringing" -> "${current.peer} 邀请你语音通话"
            "connected" -> "通话中"
            else -> "通话已结束"
        }
        return CallPresentation.forState(current.state, current.incoming, current.state == "dialing", current.error, status)
    }

    /** The IM SDK's new-message listener: the peer's signals. */
    fun onMessage(msg: WKMsg) {
        val json = (msg.baseContentMsgModel as? Signal)?.json ?: return
        if (msg.fromUID == WKIMApplication.getInstance().uid) return
        val callID = json.optString("call_id")
        val kind = json.optString("kind")
        if (kind == "invite") return ring(callID, msg.fromUID)
        val current = call?.takeIf { it.id == callID && it.peer == msg.fromUID && it.state != "ended" } ?: return
        when (kind) {
            "accept" -> {
                stopAlerts(current)
                current.state = "connecting"
                current.connection?.start()
            }
            "end" -> finish(current)
            else -> current.connection?.send(VoiceCallService.SIGNAL, JSONObject().put("kind", kind).put("data", json.optJSONObject("data")))
        }
    }

    private fun ring(callID: String, peer: String) {
        if (inCall()) return
        call = Call(callID, peer, true).apply { alert.startAlert(callID, true) }
        IncomingCallNotifier.show(AppContextHolder.getInstance().context, callID, peer)
    }

    private fun inCall() = call.let { it != null && it.state != "ended" }

    private fun connect(target: Call, config: ApiJson) = VoiceCallConnection(
        AppContextHolder.getInstance().context, target.id, JSONObject(config.toJSONString()), target.incoming, target.peer,
        { event -> onEngineEvent(target, event) }, { reason -> fail(target, reason) },
    )

    private fun onEngineEvent(target: Call, event: JSONObject) {
        when (event.optString("event")) {
            "signal" -> signal(target, event.getString("kind"), event.getJSONObject("data"))
            "ice" -> if (event.optString("state") == "CONNECTED" && target.state == "connecting") target.state = "connected"
            "error" -> fail(target, event.optString("reason"))
            "route_unavailable" -> {
                target.audio[VoiceCallService.SPEAKER] = false
                changed()
            }
        }
    }

    /** Tells the call bars that the call's state has changed. */
    private fun changed() = EventBus.getInstance().dispatch("voice_call_changed", null)

    private fun signal(target: Call, kind: String, data: JSONObject) {
        WKIM.getInstance().msgManager.send(
            Signal(JSONObject().put("call_id", target.id).put("kind", kind).put("data", data)),
            WKChannel(target.peer, 1),
        )
    }

    private fun fail(target: Call, reason: String) {
        if (target.state == "ended") return
        target.error = reason
        hangUp(target)
    }

    /** Ends the call on the server and with the peer, then here. */
    private fun hangUp(target: Call) {
        if (target.state == "ended") return
        if (target.id.isNotEmpty()) {
            request(api.end(target.id), callback(target) {})
            signal(target, "end", JSONObject())
        }
        finish(target)
    }

    private fun finish(target: Call) {
        target.state = "ended"
        stopAlerts(target)
        target.connection?.close()
        target.connection = null
    }

    private fun stopAlerts(target: Call) {
        target.alert.stopAlert()
        IncomingCallNotifier.cancel(AppContextHolder.getInstance().context, target.id)
    }

    /** A server answer for the call: ignored once it has ended; a failure ends it with the reason. */
    private fun callback(target: Call, done: () -> Unit = {}, success: (ApiJson) -> Unit) = object : ISGRequestCallback<ApiJson> {
        override fun onSuccess(result: ApiJson) {
            if (target.state != "ended") success(result)
            done()
        }

        override fun onFailure(code: Int, msg: String?) {
            fail(target, msg ?: "通话请求失败，请重试")
            done()
        }
    }
}
