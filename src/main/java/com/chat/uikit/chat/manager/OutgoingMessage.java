/*
 * Holds one queued message: its target channel, its content and its send options.
 */
package com.chat.uikit.chat.manager;

import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/**
 * @description 发送消息
 */
public class OutgoingMessage {

    public WKChannel channel;
    public WKMessageContent content;
    public WKSendOptions options;

    /**
     * The arguments come content first, then channel, then options.
     */
    public OutgoingMessage(WKMessageContent content, WKChannel channel, WKSendOptions options) {
        this.channel = channel;
        this.content = content;
        this.options = options;
    }
}
