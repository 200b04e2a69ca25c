package com.chat.base.msgitem;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.config.ScreenConfig;
import com.chat.base.views.BubbleLayout;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import messages.MessageItem;
import res.LayoutIds;
import res.ViewIds;

/**
 * Draws the chat rows of one message type (getType) into the content view it creates. This base
 * draws a message as the text it displays: text messages and any type without a provider of its
 * own. A sent message's bubble stands at the end of its row, a received one at the start.
 */
public class WKChatBaseProvider {
    private Context context;

    /** The chat screen that shows the rows. */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getType() {
        return 1;
    }

    public View createView(ViewGroup parentView, WKChatIteMsgFromType from) {
        return LayoutInflater.from(context).inflate(LayoutIds.itemTextMessage, parentView, false);
    }

    public void bindItemView(int position, View parentView, MessageItem item, WKChatIteMsgFromType from) {
        bindContent(position, parentView, item, from);
    }

    /** Binds the message's content into the content view. */
    public void bindContent(int position, View parentView, MessageItem item, WKChatIteMsgFromType from) {
        WKMessageContent content = item.wkMsg.baseContentMsgModel;
        ((TextView) parentView.findViewById(ViewIds.contentTv)).setText(content == null ? "" : content.getDisplayContent());
        bindBubble(parentView, item, from);
        ((BubbleLayout) parentView.findViewById(ViewIds.bubble)).setup(resolveBubbleStyle(item.parentMsg, item.wkMsg, item.extra), from, getType());
    }

    /** Puts the content view at the sender's side of the row. */
    public void bindBubble(View parentView, MessageItem item, WKChatIteMsgFromType from) {
        ((LinearLayout.LayoutParams) parentView.getLayoutParams()).gravity = from == WKChatIteMsgFromType.SEND ? Gravity.END : Gravity.START;
    }

    /** Shows, at the top of the bubble, the message this one answers. */
    protected void bindMessageReply(View bubble, MessageItem item) {
        TextView replyText = bubble.findViewById(ViewIds.replyText);
        WKMessageContent parent = item.parentMsg == null ? null : item.parentMsg.baseContentMsgModel;
        replyText.setVisibility(parent == null ? View.GONE : View.VISIBLE);
        if (parent != null) replyText.setText(parent.getDisplayContent());
    }

    protected int resolveBubbleStyle(WKMsg parentMsg, WKMsg msg, Object extra) {
        return msg.flame == 1 ? BubbleLayout.STYLE_FLAME : BubbleLayout.STYLE_PLAIN;
    }

    /** The width of a bubble of fixed width, such as a file's: two thirds of the screen. */
    protected int calcItemWidth(WKChatIteMsgFromType from, MessageItem item) {
        return ScreenConfig.getWidth() * 2 / 3;
    }
}
