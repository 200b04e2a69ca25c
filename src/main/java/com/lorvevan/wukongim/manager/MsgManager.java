package com.lorvevan.wukongim.manager;

import android.os.Handler;
import android.os.Looper;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.interfaces.IMessageListener;
import com.lorvevan.wukongim.interfaces.IUploadAttachmentListener;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message store, held in memory, and the sending and receiving of messages over WKConnection.
 * Listeners run on the main thread: "new" for a message added to the store (sent from here or
 * received), "refresh" for a stored message that changed (acknowledged, failed, content updated).
 */
public class MsgManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    private final Map<String, IMessageListener> newMsgListeners = new ConcurrentHashMap<>();
    private final Map<String, IMessageListener> refreshMsgListeners = new ConcurrentHashMap<>();
    private final List<WKMsg> messages = new ArrayList<>();
    private volatile IUploadAttachmentListener uploadAttachmentListener;
    private long clientSeq;

    public MsgManager() {
        registerContentMsg(1, WKTextContent.class);
    }

    /**
     * Received bodies of this type number are decoded into a new instance of the class, which
     * needs a public no-argument constructor.
     */
    public void registerContentMsg(int type, Class<? extends WKMessageContent> contentClass) {
        contentTypes.put(type, contentClass);
    }

    /**
     * Media messages go through this before they are sent; failure marks the message failed.
     */
    public void setUploadAttachmentListener(IUploadAttachmentListener listener) {
        uploadAttachmentListener = listener;
    }

    public void addOnNewMsgListener(String key, IMessageListener listener) {
        newMsgListeners.put(key, listener);
    }

    public void addOnRefreshMsgListener(String key, IMessageListener listener) {
        refreshMsgListeners.put(key, listener);
    }

    public void send(WKMessageContent content, WKChannel channel) {
        sendWithOptions(content, channel, new WKSendOptions());
    }

    public void sendWithOptions(WKMessageContent content, WKChannel channel, WKSendOptions options) {
        WKMsg msg = new WKMsg();
        msg.clientMsgNO = UUID.randomUUID().toString().replace("-", "");
        msg.channelID = channel.channelID;
        msg.channelType = channel.channelType;
        msg.fromUID = WKIMApplication.getInstance().uid;
        msg.type = content.type;
        msg.flame = channel.flame;
        msg.robotID = options.robotID;
        msg.baseContentMsgModel = content;
        synchronized (this) {
            msg.clientSeq = ++clientSeq;
            // Until the server numbers it, the message sorts after everything held in its channel.
            for (WKMsg held : messages) {
                if (sameChannel(held, msg.channelID, msg.channelType)) msg.orderSeq = Math.max(msg.orderSeq, held.orderSeq);
            }
            msg.orderSeq++;
        }
        store(msg);
        IUploadAttachmentListener upload = uploadAttachmentListener;
        if (content instanceof WKMediaMessageContent && upload != null) {
            upload.onUploadAttachment(msg, (success, uploaded) -> {
                if (!success) {
                    msg.status = 2;
                    notify(refreshMsgListeners, msg);
                    return;
                }
                msg.baseContentMsgModel = uploaded;
                transmit(msg);
            });
        } else {
            transmit(msg);
        }
    }

    /**
     * A message that cannot be written now (no authenticated connection) is marked failed.
     */
    private void transmit(WKMsg msg) {
        boolean written;
        try {
            written = WKConnection.getInstance().send(new JSONObject().put("t", "send").put("client_msg_no", msg.clientMsgNO)
                    .put("channel_id", msg.channelID).put("channel_type", msg.channelType).put("type", msg.type)
                    .put("flame", msg.flame).put("payload", msg.baseContentMsgModel.encodeMsg()));
        } catch (JSONException e) {
            written = false;
        }
        if (!written) {
            msg.status = 2;
            notify(refreshMsgListeners, msg);
        }
    }

    /**
     * The server's answer to a send: its id and channel sequence, or a refusal.
     */
    public void onSendAck(JSONObject frame) {
        WKMsg msg = find(frame.optString("client_msg_no"));
        if (msg == null) return;
        if (frame.optInt("code") == 0) {
            msg.messageID = frame.optLong("message_id");
            msg.messageSeq = frame.optLong("message_seq");
            msg.orderSeq = msg.messageSeq * 1000;
            msg.status = 1;
        } else {
            msg.status = 2;
        }
        notify(refreshMsgListeners, msg);
    }

    /**
     * A message the server routed to this user. Its body is decoded by the class registered for
     * its type; an unregistered type keeps a null body.
     */
    public void onReceived(JSONObject frame) {
        WKMsg msg = decode(frame);
        WKIM.getInstance().getChannelManager().saveIfAbsent(new WKChannel(msg.channelID, msg.channelType));
        store(msg);
    }

    /**
     * The message of a "recv" frame, not stored.
     */
    public WKMsg decode(JSONObject frame) {
        WKMsg msg = new WKMsg();
        msg.clientMsgNO = frame.optString("client_msg_no");
        msg.messageID = frame.optLong("message_id");
        msg.messageSeq = frame.optLong("message_seq");
        msg.orderSeq = msg.messageSeq * 1000;
        msg.channelID = frame.optString("channel_id");
        msg.channelType = (byte) frame.optInt("channel_type");
        msg.fromUID = frame.optString("from_uid");
        msg.type = frame.optInt("type");
        msg.flame = frame.optInt("flame");
        msg.status = 1;
        Class<? extends WKMessageContent> contentClass = contentTypes.get(msg.type);
        JSONObject payload = frame.optJSONObject("payload");
        if (contentClass != null && payload != null) {
            try {
                msg.baseContentMsgModel = contentClass.getDeclaredConstructor().newInstance().decodeMsg(payload);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return msg;
    }

    /**
     * The channel's messages in display order.
     */
    public synchronized List<WKMsg> getMessages(String channelID, byte channelType) {
        List<WKMsg> result = new ArrayList<>();
        for (WKMsg msg : messages) {
            if (sameChannel(msg, channelID, channelType)) result.add(msg);
        }
        result.sort(Comparator.comparingLong(msg -> msg.orderSeq));
        return result;
    }

    /**
     * The order sequence of the channel's message with this server sequence; a message not held
     * here gets the one it will have once received.
     */
    public synchronized long getMessageOrderSeq(long messageSeq, String channelID, byte channelType) {
        for (WKMsg msg : messages) {
            if (msg.messageSeq == messageSeq && sameChannel(msg, channelID, channelType)) return msg.orderSeq;
        }
        return messageSeq * 1000;
    }

    public void updateContentAndRefresh(String clientMsgNO, WKMessageContent content, boolean isRefreshUI) {
        WKMsg msg = find(clientMsgNO);
        if (msg == null) return;
        msg.baseContentMsgModel = content;
        if (isRefreshUI) notify(refreshMsgListeners, msg);
    }

    public synchronized void clearWithChannel(String channelID, byte channelType) {
        messages.removeIf(msg -> sameChannel(msg, channelID, channelType));
    }

    private void store(WKMsg msg) {
        synchronized (this) {
            messages.add(msg);
        }
        WKIM.getInstance().getConversationManager().updateWithMsg(msg);
        notify(newMsgListeners, msg);
    }

    private synchronized WKMsg find(String clientMsgNO) {
        for (WKMsg msg : messages) {
            if (msg.clientMsgNO.equals(clientMsgNO)) return msg;
        }
        return null;
    }

    private static boolean sameChannel(WKMsg msg, String channelID, byte channelType) {
        return msg.channelType == channelType && msg.channelID.equals(channelID);
    }

    private static void notify(Map<String, IMessageListener> listeners, WKMsg msg) {
        MAIN.post(() -> {
            for (IMessageListener listener : listeners.values()) listener.onMsg(msg);
        });
    }
}
