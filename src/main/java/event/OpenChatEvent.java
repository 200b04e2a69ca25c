package event;

import androidx.activity.ComponentActivity;

/**
 * The parameter of the "chat_show_chat_view" event: the chat of a channel to open from an
 * activity, at the message with this order seq. The last flag is handed on to the chat screen as
 * given.
 */
public class OpenChatEvent {
    public final ComponentActivity activity;
    public final String channelId;
    public final byte channelType;
    public final long orderSeq;
    public final boolean flag;

    public OpenChatEvent(ComponentActivity activity, String channelId, byte channelType, long orderSeq, boolean flag) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.orderSeq = orderSeq;
        this.flag = flag;
    }
}
