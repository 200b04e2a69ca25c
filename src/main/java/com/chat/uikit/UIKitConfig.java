package com.chat.uikit;

import com.chat.base.config.AppConfig;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.lorvevan.wukongim.message.WKConnection;

/**
 * The UI kit's hold on the IM SDK.
 */
public class UIKitConfig {
    private static final UIKitConfig INSTANCE = new UIKitConfig();

    public static UIKitConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the SDK up if needed and connects it with the signed-in session.
     */
    public void startConnection() {
        WKIMUtils.getInstance().ensureInitialized();
        WKConnection.getInstance().connect(AppConfig.getInstance().getUid(), AppConfig.getInstance().getToken());
    }

    private UIKitConfig() {
    }
}
