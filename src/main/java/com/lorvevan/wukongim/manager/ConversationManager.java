package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKMsg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations held in memory: the latest message of each channel that has one.
 */
public class ConversationManager {
    private final Map<String, WKMsg> conversations = new ConcurrentHashMap<>();

    void updateWithMsg(WKMsg msg) {
        conversations.put(msg.channelType + ":" + msg.channelID, msg);
    }

    public void deleteWitchChannel(String channelID, byte channelType) {
        conversations.remove(channelType + ":" + channelID);
    }
}
