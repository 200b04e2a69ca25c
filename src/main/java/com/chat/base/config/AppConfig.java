package com.chat.base.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chat.base.entity.AppConfigEntity;

/**
 * The signed-in session (token and uid) and the server's app config, kept in
 * WKSharedPreferencesUtil so they survive a restart.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return WKSharedPreferencesUtil.getInstance().getString("wk_token");
    }

    public void setToken(String token) {
        WKSharedPreferencesUtil.getInstance().putString("wk_token", token);
    }

    public String getUid() {
        return WKSharedPreferencesUtil.getInstance().getString("wk_uid");
    }

    public void setUid(String uid) {
        WKSharedPreferencesUtil.getInstance().putString("wk_uid", uid);
    }

    /**
     * Null until the server's config has been fetched once.
     */
    public AppConfigEntity getConfig() {
        String json = WKSharedPreferencesUtil.getInstance().getString("wk_app_config");
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, AppConfigEntity.class);
    }

    public void setConfig(AppConfigEntity config) {
        WKSharedPreferencesUtil.getInstance().putString("wk_app_config", JSON.toJSONString(config));
    }

    private AppConfig() {
    }
}
