package com.chat.uikit.chat.manager;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.AppConfig;
import com.chat.uikit.chat.media.VideoMessageContent;
import com.chat.uikit.chat.msgmodel.WKFileContent;
import com.chat.uikit.redpacket.RedPacketContent;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.manager.MsgManager;
import com.lorvevan.wukongim.msgmodel.WKImageContent;

import app.voicecall.VoiceCallManager;
import appcontext.AppContextHolder;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The app's set-up of the IM SDK.
 */
public class WKIMUtils {
    interface ImAddressApi {
        @GET("users/{uid}/im")
        Observable<JSONObject> imAddress(@Path("uid") String uid);
    }

    private static final WKIMUtils INSTANCE = new WKIMUtils();
    private boolean initialized;

    public static WKIMUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Safe to call from every start. The SDK gets the running application's context each time;
     * the app's message types, the media upload before a media message is sent, the voice calls'
     * signal listener and the IM address lookup (the REST server's users/{uid}/im, asked before
     * each connect attempt) are set once.
     */
    public synchronized void ensureInitialized() {
        WKIMApplication.getInstance().initIM(AppContextHolder.getInstance().context);
        if (initialized) return;
        initialized = true;
        MsgManager msgManager = WKIM.getInstance().getMsgManager();
        msgManager.registerContentMsg(2, WKImageContent.class);
        msgManager.registerContentMsg(5, VideoMessageContent.class);
        msgManager.registerContentMsg(8, WKFileContent.class);
        msgManager.registerContentMsg(9, RedPacketContent.class);
        msgManager.registerContentMsg(VoiceCallManager.SIGNAL_TYPE, VoiceCallManager.Signal.class);
        msgManager.setUploadAttachmentListener(ChatMessageSender.getInstance()::uploadMessageMedia);
        msgManager.addOnNewMsgListener("voice_call", VoiceCallManager.INSTANCE::onMessage);
        WKIM.getInstance().getConnectionManager().setSocketAddressProvider(() -> WKBaseModel.createService(ImAddressApi.class)
                .imAddress(AppConfig.getInstance().getUid()).blockingFirst().getString("tcp_addr"));
    }

    private WKIMUtils() {
    }
}
