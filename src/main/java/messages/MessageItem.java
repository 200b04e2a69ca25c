package messages;

import com.lorvevan.wukongim.entity.WKMsg;

/**
 * One row of the chat list: the message, the message it answers (none while the IM SDK carries no
 * replies) and the row's extra data.
 */
public class MessageItem {
    public final WKMsg wkMsg;
    public WKMsg parentMsg;
    public Object extra;

    public MessageItem(WKMsg wkMsg) {
        this.wkMsg = wkMsg;
    }
}
