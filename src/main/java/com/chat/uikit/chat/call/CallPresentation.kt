package com.chat.uikit.chat.call

/** 呼叫控制条的展示语义。 */
internal data class CallPresentation(
    val title: String,
    val audioControls: Boolean = false,
    val answer: Boolean = false,
    val hangup: Boolean = false,
    val retry: Boolean = false,
    val ongoing: Boolean = false,
) {
    companion object {
        /**
         * The first matching case wins, so errors are checked before any state.
         */
        fun forState(
            state: String,
            incoming: Boolean,
            outgoing: Boolean,
            error: String?,
            statusText: String,
        ): CallPresentation = when {
            // An error on an incoming ringing call still offers answer and hang up rather than
            // retry.
            error != null && incoming && state == "ringing" ->
                CallPresentation(error, answer = true, hangup = true)

            error != null -> CallPresentation(error, retry = true)
            // The outgoing flag takes precedence over every later state, including connected.
            outgoing || state == "dialing" -> CallPresentation(
                "正在呼叫…", hangup = true, ongoing = true,
            )
            state == "connecting" -> CallPresentation(
                "正在连接通话…", hangup = true, ongoing = true,
            )
            state == "connected" -> CallPresentation(
                statusText, audioControls = true, hangup = true, ongoing = true,
            )
            state == "cancelling" -> CallPresentation("正在取消通话…")
            // Only the incoming side gets answer; ongoing marks the caller's side.
            state == "inviting" ||
                state == "ringing" -> CallPresentation(
                statusText, answer = incoming, hangup = true, ongoing = !incoming,
            )
            state == "ended" -> CallPresentation(statusText, retry = true)
            else -> CallPresentation("通话未开始", retry = true)
        }
    }
}
