/*
 * Holds one process-wide WKIM that creates each of its five managers once and always returns those
 * same instances. Every caller therefore shares their state, such as the listeners registered on
 * MsgManager.
 */
package com.lorvevan.wukongim;

import com.lorvevan.wukongim.manager.ChannelManager;
import com.lorvevan.wukongim.manager.ChannelMembersManager;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.ConversationManager;
import com.lorvevan.wukongim.manager.MsgManager;

/**
 * Entry to the IM SDK's managers.
 */
public class WKIM {
    /**
     * Created eagerly at class load; the private constructor leaves this as the only instance.
     */
    private static final WKIM INSTANCE = new WKIM();

    /**
     * Final fields: each manager lives as long as the singleton and is never replaced.
     */
    private final MsgManager msgManager = new MsgManager();
    private final ChannelManager channelManager = new ChannelManager();
    private final ChannelMembersManager channelMembersManager = new ChannelMembersManager();
    private final ConversationManager conversationManager = new ConversationManager();
    private final ConnectionManager connectionManager = new ConnectionManager();

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ChannelMembersManager getChannelMembersManager() {
        return channelMembersManager;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    private WKIM() {
    }
}
