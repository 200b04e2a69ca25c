/*
 * Holds synced channel members in memory, keyed by "type:id" and then by member uid. save fills
 * them; getMembers returns a copy in first-saved order and getMember a single entry, giving an
 * empty list or null for an unknown channel. Each inner map is locked on itself for every access.
 */
package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKChannelMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The members of each channel held in memory, as the member sync saved them.
 */
public class ChannelMembersManager {
    private final Map<String, Map<String, WKChannelMember>> members = new ConcurrentHashMap<>();

    /**
     * Adds the fetched members, replacing any held under the same channel and uid.
     */
    public void save(List<WKChannelMember> list) {
        for (WKChannelMember member : list) {
            // computeIfAbsent gives one inner map per channel even when saves race; a uid saved
            // again keeps its first position in the order.
            Map<String, WKChannelMember> channel = members.computeIfAbsent(member.channelType + ":" + member.channelID, key -> new LinkedHashMap<>());
            synchronized (channel) {
                channel.put(member.memberUID, member);
            }
        }
    }

    public List<WKChannelMember> getMembers(String channelID, byte channelType) {
        Map<String, WKChannelMember> channel = members.get(channelType + ":" + channelID);
        if (channel == null) return new ArrayList<>();
        synchronized (channel) {
            // Copied under the lock so callers can iterate while saves go on.
            return new ArrayList<>(channel.values());
        }
    }

    public WKChannelMember getMember(String channelID, byte channelType, String uid) {
        Map<String, WKChannelMember> channel = members.get(channelType + ":" + channelID);
        if (channel == null) return null;
        synchronized (channel) {
            return channel.get(uid);
        }
    }
}
