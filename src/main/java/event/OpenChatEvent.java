package event;

import android.app.Activity;

/**
 * The "chat_show_chat_view" event: open the chat of a channel from an activity, at a message's
 * order seq (0 for the latest).
 */
public class OpenChatEvent {
    public final Activity activity;
    public final String channelId;
    public final byte channelType;
    public final long orderSeq;
    public final boolean newTask;

    public OpenChatEvent(Activity activity, String channelId, byte channelType, long orderSeq, boolean newTask) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.orderSeq = orderSeq;
        this.newTask = newTask;
    }
}
