package com.lorvevan.wukongim.entity;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/**
 * One message of the local store, sent from here or received from the IM server.
 */
public class WKMsg {
    /**
     * The sender's own id of the message, unique per message; the server echoes it in its ack.
     */
    public String clientMsgNO;
    /**
     * Local order of creation on this device.
     */
    public long clientSeq;
    /**
     * Set by the server; 0 until acknowledged.
     */
    public long messageID;
    public long messageSeq;
    /**
     * Sort key within the channel: messageSeq * 1000 once the server has numbered the message.
     */
    public long orderSeq;
    public String channelID;
    public byte channelType;
    public String fromUID;
    public int type;
    /**
     * 0 sending, 1 sent or received, 2 failed.
     */
    public int status;
    public int flame;
    public String robotID;
    public WKMessageContent baseContentMsgModel;

    /**
     * The stored channel of this message, or null when none is held.
     */
    public WKChannel getChannelInfo() {
        return WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
    }
}
