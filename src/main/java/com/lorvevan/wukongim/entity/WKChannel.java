package com.lorvevan.wukongim.entity;

/**
 * A chat channel: a user (type 1) or a group (type 2), with what the screens show of it.
 */
public class WKChannel {
    public String channelID;
    public byte channelType;
    public String channelRemark = "";
    public String avatarCacheKey = "";
    /**
     * 1 while burn-after-reading is on; messages sent in the channel carry it.
     */
    public int flame;

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
