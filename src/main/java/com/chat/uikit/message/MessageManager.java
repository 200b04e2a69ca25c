/*
 * Gives the UI kit two message operations. One fetches a channel's pinned messages over REST and
 * has the SDK's MsgManager decode each frame into a WKMsg. The other clears a channel's messages
 * locally through MsgManager. Both report through GroupService listeners, with code 200 on
 * success.
 */
package com.chat.uikit.message;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

import app.net.ISGRequestCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;
import service.GroupService;

/**
 * The UI kit's message requests: a channel's pinned messages, and clearing a channel's messages.
 */
public class MessageManager extends WKBaseModel {
    /**
     * The shared instance; callers reach it through getInstance.
     */
    private static final MessageManager INSTANCE = new MessageManager();

    interface MessageApi {
        /**
         * Query parameters are channel_id, channel_type and version.
         */
        @GET("messages/pinned")
        Observable<List<JSONObject>> pinned(@Query("channel_id") String channelId, @Query("channel_type") byte channelType,
                                            @Query("version") long version);
    }

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The messages pinned after this version (0 for all), decoded as the IM SDK decodes the
     * messages it receives.
     */
    public void getPinnedMessages(String channelId, byte channelType, long version, GroupService.IResultListener<List<WKMsg>> listener) {
        // Each fastjson object is a Map, which the org.json constructor wraps for the SDK decoder.
        request(createService(MessageApi.class).pinned(channelId, channelType, version), new ISGRequestCallback<List<JSONObject>>() {
            @Override
            public void onSuccess(List<JSONObject> result) {
                List<WKMsg> messages = new ArrayList<>();
                for (JSONObject frame : result) {
                    messages.add(WKIM.getInstance().getMsgManager().decode(new org.json.JSONObject(frame)));
                }
                // Success reports 200 with an empty message; failure passes on the code and
                // message with a null list, so callers must check the code first.
                listener.onResult(200, "", messages);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * Removes the channel's messages held on this device.
     */
    public void clearMessages(String channelId, byte channelType, GroupService.ICommonListener listener) {
        // Local only, with no server call; the optional listener gets 200 right away.
        WKIM.getInstance().getMsgManager().clearWithChannel(channelId, channelType);
        if (listener != null) listener.onResult(200, "");
    }
}
