package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channels held in memory; a channel is added when the IM server delivers its first message.
 */
public class ChannelManager {
    private final Map<String, WKChannel> channels = new ConcurrentHashMap<>();

    public WKChannel getChannel(String channelID, byte channelType) {
        return channels.get(channelType + ":" + channelID);
    }

    void saveIfAbsent(WKChannel channel) {
        channels.putIfAbsent(channel.channelType + ":" + channel.channelID, channel);
    }
}
