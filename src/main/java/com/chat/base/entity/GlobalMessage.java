package com.chat.base.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * A message found by a search: its channel sequence, sender, channel, content type, time in
 * seconds and body.
 */
public class GlobalMessage {
    public long message_seq;
    public String from_uid;
    public Channel channel;
    public int contentType;
    public long timestamp;
    public JSONObject payload;

    public static class Channel {
        public String channel_id;
        public byte channel_type;
        public String channel_name;

        public String getChannel_id() {
            return channel_id;
        }

        public byte getChannel_type() {
            return channel_type;
        }

        public String getHtmlName() {
            return TextUtils.htmlEncode(channel_name == null ? channel_id : channel_name);
        }
    }

    public long getMessage_seq() {
        return message_seq;
    }

    public Channel getChannel() {
        return channel;
    }

    /** The text of a text message, escaped for Html.fromHtml. */
    public String getHtmlText() {
        return getHtmlWithField("content");
    }

    /** A field of the body, escaped for Html.fromHtml; empty when the body has none. */
    public String getHtmlWithField(String field) {
        String value = payload == null ? null : payload.getString(field);
        return TextUtils.htmlEncode(value == null ? "" : value);
    }
}
