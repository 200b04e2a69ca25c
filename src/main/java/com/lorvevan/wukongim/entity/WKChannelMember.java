package com.lorvevan.wukongim.entity;

/**
 * One member of a channel as the member sync fetched it.
 */
public class WKChannelMember {
    public String channelID = "";
    public byte channelType;
    public String memberUID = "";
    public String memberName = "";
    public String memberRemark = "";
    /**
     * 0 member, 1 owner, 2 manager.
     */
    public int role;
    /**
     * 2 while the member is on the group's blacklist.
     */
    public int status;
    public int robot;
    public int isDeleted;
    /**
     * Seconds since the epoch at which a mute ends; 0 when not muted.
     */
    public long forbiddenExpirationTime;
}
